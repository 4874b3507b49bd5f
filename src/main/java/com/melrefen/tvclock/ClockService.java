/*
 * Runs as a foreground service that shows one or two Clock views in an overlay window on top of
 * other apps. onCreate registers a preference listener, posts the foreground notification, builds
 * the overlay with initClock and then registers a receiver for the per-minute ACTION_TIME_TICK
 * broadcast, which drives updateClock. Any preference change tears the overlay down with
 * destroyClock and rebuilds it from the current values. Tapping the clocks fades them out behind a
 * show button, and tapping the button fades them back in. initTransitions wires these two
 * animations and is called at the end of every rebuild.
 */
package com.melrefen.tvclock;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.TimeZone;

public class ClockService extends Service {
    /**
     * The overlay's root view; it is replaced on each rebuild and removed from the WindowManager
     * in destroyClock.
     */
    private ViewGroup root;

    private Clock primaryClock;

    /**
     * Null whenever the secondary clock preference is off, which updateClock checks before use.
     */
    private Clock secondaryClock;

    private LinearLayout clockGroup;
    private Button showBtn;

    private BroadcastReceiver timeTickReceiver;

    private ValueAnimator collapse;
    private ValueAnimator expand;

    private SharedPreferences prefs;

    private SharedPreferences.OnSharedPreferenceChangeListener onPrefChange;

    /**
     * Called from the time-tick receiver, so both clocks advance once a minute.
     */
    private void updateClock() {
        //tick...
        primaryClock.updateClock();
        if (secondaryClock != null) {
            secondaryClock.updateClock();
        }
    }

    /**
     * Detaches the clock views and then the window itself. The clocks are dropped so that the next
     * initClock creates new ones from the current preferences.
     */
    private void destroyClock() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        root.removeAllViews();
        primaryClock = null;
        secondaryClock = null;
        wm.removeView(root);
    }

    private void initClock() {
        //adding the clock to the view
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older versions use the
        // system-alert type.
        final int windowtype = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // The window wraps its content and takes neither focus nor touches outside it, so the app
        // underneath stays usable.
        WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                windowtype,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Stored values are the lowercase codes "tl", "tr", "bl" and "br". They are upper-cased to
        // the enum names, and BR is the default.
        parameters.gravity = ClockPositions.fromPref(prefs.getString(getApplicationContext().getResources().getString(R.string.pref_clockpos), ClockPositions.BR.prefVal));
        parameters.x = 0;
        parameters.y = 0;

        root = (ViewGroup) View.inflate(this, R.layout.rootlayout, null);

        ClockPositions clockPosition = ClockPositions.valueOf(prefs.getString(getApplicationContext().getResources().getString(R.string.pref_clockpos), ClockPositions.BR.prefVal).toUpperCase());

        clockGroup = root.findViewById(R.id.view_clockgroup);
        clockGroup.setGravity(clockPosition.pos);

        // For the left-hand corners the group lays out its children right to left, so the clock
        // order mirrors the one used in the right-hand corners.
        switch (clockPosition) {
            case BL:
            case TL:
                clockGroup.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                break;
            case BR:
            case TR:
                clockGroup.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                break;
        }

        // The text background is off by default; when on, the group gets a solid color from the
        // resources.
        if (prefs.getBoolean(getResources().getString(R.string.pref_textbg), false)) {
            ColorDrawable bg = new ColorDrawable(ContextCompat.getColor(this, R.color.textshadow));
            clockGroup.setBackground(bg);
        } else {
            clockGroup.setBackground(null);
        }

        showBtn = root.findViewById(R.id.btn_showhide);

        ((LinearLayout) root).setGravity(Gravity.BOTTOM);

        // The primary zone defaults to the device zone, and its title defaults to that zone's
        // display name.
        final String pref_clock1_timezone = prefs.getString(getResources().getString(R.string.pref_primary_clock_timezone), TimeZone.getDefault().getID());

        final String pref_main_clock_title = prefs.getString(getResources().getString(R.string.pref_primary_clock_title), TimeZone.getTimeZone(pref_clock1_timezone).getDisplayName());

        final String pref_time_format = prefs.getString(getResources().getString(R.string.pref_primary_clock_time_format), getResources().getString(R.string.arr_pref_time_format_values_24h));

        String pref_date_format = prefs.getString(getResources().getString(R.string.pref_primary_clock_date_format), getResources().getString(R.string.arr_pref_date_format_values_wdmy));

        // Choosing the "custom" entry swaps in the separately stored custom pattern; if that
        // pattern is unset, the weekday-day-month-year format is used.
        pref_date_format = (pref_date_format.equals(getResources().getString(R.string.arr_pref_date_format_values_custom)) ?
                prefs.getString(getResources().getString(R.string.pref_primary_date_format_custom), getResources().getString(R.string.arr_pref_date_format_values_wdmy)) : pref_date_format);

        primaryClock = new Clock(getApplicationContext(), prefs, pref_clock1_timezone, pref_time_format, pref_date_format, pref_main_clock_title, true);

        final boolean pref_secondary_clock_show = prefs.getBoolean(getResources().getString(R.string.pref_secondary_clock_enabled), false);

        if (pref_secondary_clock_show) {
            final String pref_clock2_timezone = prefs.getString(getResources().getString(R.string.pref_secondary_clock_timezone), TimeZone.getDefault().getID());

            // The secondary title defaults to the label that MyPreferenceFragment.TIMEZONES maps
            // to the chosen zone ID.
            final String pref_clock2_title = prefs.getString(getResources().getString(R.string.pref_secondary_clock_title), MyPreferenceFragment.TIMEZONES.get(pref_clock2_timezone));

            final String pref_clock2_timeformat = prefs.getString(getResources().getString(R.string.pref_secondary_clock_time_format), getResources().getString(R.string.arr_pref_time_format_values_24h));
            final String pref_clock2_dateformat = prefs.getString(getResources().getString(R.string.pref_secondary_clock_date_format), getResources().getString(R.string.arr_pref_date_format_values_wdmy));
            String clock2_dateformat = (pref_clock2_dateformat.equals(getResources().getString(R.string.arr_pref_date_format_values_custom)) ?
                    prefs.getString(getResources().getString(R.string.pref_secondary_date_format_custom), getResources().getString(R.string.arr_pref_date_format_values_wdmy)) : pref_clock2_dateformat);
            // Passing false makes Clock shrink this clock's text to 0.3 of its normal size.
            secondaryClock = new Clock(getApplicationContext(), prefs, pref_clock2_timezone, pref_clock2_timeformat, clock2_dateformat, pref_clock2_title, false);

            // The secondary clock is added before the primary, so it comes first in the group's
            // layout order.
            clockGroup.addView(secondaryClock.getRoot());
        }

        clockGroup.addView(primaryClock.getRoot());

        // A tap on the clocks fades them out; showBtn then takes their place until it is tapped.
        clockGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide
                collapse.start();
            }
        });

        showBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show
                expand.start();
            }
        });

        windowManager.addView(root, parameters);

        //create animations now that the root view exists
        initTransitions();
    }

    private void initTransitions() {
        // Fades the group from opaque to clear over 100 ms. Only at the end is the group removed
        // from layout and the show button revealed.
        collapse = ValueAnimator.ofFloat(1.0f,0.0f);

        EasyAnimator easeCollapse = new EasyAnimator();

        easeCollapse.onEnd = new EasyAnimator.OnAnimationEvent() {
            @Override public void onAnimationEvent(Animator a) {
                clockGroup.setVisibility(View.GONE);
                showBtn.setVisibility(View.VISIBLE);
            }
        };

        easeCollapse.onTick = new EasyAnimator.OnAnimationTick() {
            @Override public void onAnimationTick(ValueAnimator a) {
                clockGroup.setAlpha((float) a.getAnimatedValue());
            }
        };

        collapse.addListener(easeCollapse);
        collapse.addUpdateListener(easeCollapse);
        collapse.setDuration(100);


        // Switches visibility at the start, then cross-fades the button out and the group in over
        // 10 ms.
        expand = ValueAnimator.ofFloat(0.0f,1.0f);

        EasyAnimator easeExpand = new EasyAnimator();

        easeExpand.onStart = new EasyAnimator.OnAnimationEvent() {
            @Override public void onAnimationEvent(Animator a) {
                showBtn.setVisibility(View.GONE);
                clockGroup.setVisibility(View.VISIBLE);
            }
        };

        easeExpand.onTick = new EasyAnimator.OnAnimationTick() {
            @Override public void onAnimationTick(ValueAnimator a) {
                float alpha = (float) a.getAnimatedValue();
                showBtn.setAlpha(1.0f - alpha);
                clockGroup.setAlpha(alpha);
            }
        };

        // The fade leaves the button at alpha 0. Resetting it here makes it fully visible the next
        // time collapse reveals it, because collapse only changes its visibility.
        easeExpand.onEnd = new EasyAnimator.OnAnimationEvent() {
            @Override public void onAnimationEvent(Animator a) {
                showBtn.setAlpha(1.0f);
            }
        };

        expand.addListener(easeExpand);
        expand.addUpdateListener(easeExpand);
        expand.setDuration(10);
    }

    /**
     * Both steps are needed: initClock adds a new root window, so without destroyClock the old
     * overlay would stay on screen.
     */
    private void restartClock() {
        destroyClock();
        initClock();
    }

    /**
     * Foreground status comes with a notification that opens MainActivity when tapped.
     */
    private void runInForeground() {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tvclock_large);

        Notification notification = new Notification.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.ic_tvclock_small)
                .setContentText(getResources().getString(R.string.notif_text))
                .setContentIntent(pendingIntent)
                .setTicker(getResources().getString(R.string.app_name))
                .build();

        startForeground(1337,
                notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener ignores which key changed and rebuilds the overlay for every change.
        onPrefChange = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                restartClock();
            }
        };

        // Registered before initClock, so changes made while the overlay is being built also
        // trigger a rebuild.
        prefs.registerOnSharedPreferenceChangeListener(onPrefChange);

        runInForeground();

        initClock();

        // ACTION_TIME_TICK is sent once a minute and can only be received by a receiver registered
        // at runtime, as done here.
        timeTickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //we only want to update here

                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) updateClock();
            }
        };

        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shown on every start request, while onCreate builds the overlay only once per service
        // instance.
        Toast.makeText(this, R.string.toast_success, Toast.LENGTH_SHORT).show();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        //release the clock.

        destroyClock();

        Toast.makeText(this, R.string.toast_destroy, Toast.LENGTH_SHORT).show();
        prefs.unregisterOnSharedPreferenceChangeListener(onPrefChange);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    /**
     * Maps each corner to its window gravity and to the lowercase code stored in the preference.
     */
    enum ClockPositions {
        TL(Gravity.TOP | Gravity.LEFT, "tl"), TR(Gravity.TOP | Gravity.RIGHT, "tr"),
        BL(Gravity.BOTTOM | Gravity.LEFT, "bl"), BR(Gravity.BOTTOM | Gravity.RIGHT, "br");

        final int pos;
        final String prefVal;

        ClockPositions(int position, String pref) {
            this.pos = position;
            this.prefVal = pref;
        }

        /**
         * Upper-cases the stored code to find the constant; a value matching no constant makes
         * valueOf throw IllegalArgumentException.
         */
        public static int fromPref(String pref) {
            return valueOf(pref.toUpperCase()).pos;
        }
    }

    /**
     * Adapts both animator listener interfaces to optional callbacks, so each animation sets only
     * the events it needs; unset callbacks are skipped.
     */
    private static class EasyAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
        OnAnimationEvent onStart;
        OnAnimationEvent onEnd;
        OnAnimationEvent onCancel;
        OnAnimationEvent onRepeat;

        OnAnimationTick onTick;

        @Override
        public void onAnimationStart(Animator animator) {
            if (onStart != null) {
                onStart.onAnimationEvent(animator);
            }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (onEnd != null) {
                onEnd.onAnimationEvent(animator);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            if (onCancel != null) {
                onCancel.onAnimationEvent(animator);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            if (onRepeat != null) {
                onRepeat.onAnimationEvent(animator);
            }
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            if (onTick != null) {
                onTick.onAnimationTick(animator);
            }
        }

        interface OnAnimationEvent {
            void onAnimationEvent(Animator animator);
        }

        interface OnAnimationTick {
            void onAnimationTick(ValueAnimator animator);
        }
    }
}
