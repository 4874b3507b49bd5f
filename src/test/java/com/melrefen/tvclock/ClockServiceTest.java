/*
 * Robolectric tests for the clock service, reached the way the system reaches it: a boot
 * broadcast, or a start from MainActivity with the overlay permission granted. Robolectric only
 * records a started service's intent, so each test builds the service itself from that intent and
 * then reads the overlay back out of the shadow window manager. Preferences are written before
 * booting to shape the clocks. Some tests also write them after booting to check that the live
 * overlay follows the change. Expected clock texts are rebuilt with SimpleDateFormat for the
 * current moment and compared as strings.
 */
package com.melrefen.tvclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ClockServiceTest {
    /**
     * Each test gets a fresh Robolectric application and empty default preferences, so nothing
     * written by one test leaks into another.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** The system's part: boot, then start the service OnBoot asked for. */
    private ServiceController<ClockService> boot() {
        // The broadcast is only queued on the main looper; idling it runs the boot receiver, whose
        // startService call is then recorded rather than executed.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Proves the receiver asked for ClockService itself before the test creates it from the
        // same intent.
        assertEquals(new ComponentName(app, ClockService.class), sent.getComponent());
        // Flags 0 and start id 1 stand for a first, plain start, which is when the service adds
        // its overlay.
        return Robolectric.buildService(ClockService.class, sent).create().startCommand(0, 1);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private ViewGroup overlay() {
        // The service's window is taken to be the most recently added view; with MainActivity also
        // launched, its window comes earlier in the list.
        return (ViewGroup) windows().get(windows().size() - 1);
    }

    private ViewGroup clocks() {
        return (ViewGroup) overlay().findViewById(R.id.view_clockgroup);
    }

    private static String text(View clock, int id) {
        return ((TextView) clock.findViewById(id)).getText().toString();
    }

    private static String now(String pattern, String zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date());
    }

    /**
     * Booleans go through putBoolean and everything else is cast to String, so any other type
     * fails with ClassCastException. commit writes synchronously, so assertions made right after a
     * put, with no looper idle, already see the live overlay react.
     */
    private void put(int key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(app.getString(key), (Boolean) value);
        } else {
            editor.putString(app.getString(key), (String) value);
        }
        editor.commit();
    }

    @Test
    public void clockOverlayRunsInTheForegroundFromMainActivity() {
        // Launching with the permission granted makes the activity start the service, whose
        // recorded intent is used to create it.
        MainActivity activity = MainActivityTest.launch(true).get();
        ServiceController<ClockService> service = Robolectric.buildService(ClockService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.toast_success), ShadowToast.getTextOfLatestToast());

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notif_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_tvclock_small, notification.getSmallIcon().getResId());
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());

        View clock = clocks().getChildAt(0);
        String zone = TimeZone.getDefault().getID();
        // With no title preference set, the primary clock is titled with the display name of the
        // device's default zone.
        assertEquals(TimeZone.getTimeZone(zone).getDisplayName(), text(clock, R.id.view_clocktitle));
        assertEquals(now("EEE, d MMM yyyy", zone), text(clock, R.id.tvclock_date));
        ((TextView) clock.findViewById(R.id.tvclock_time)).setText("");
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // The default time format is two-digit hours and minutes.
        assertTrue(text(clock, R.id.tvclock_time).matches("\\d\\d:\\d\\d"));

        put(R.string.pref_primary_clock_title, "Home");
        assertEquals("Home", text(clocks().getChildAt(0), R.id.view_clocktitle));

        // The window is held before destroy, because after removal overlay() would return whatever
        // view is last instead.
        View window = overlay();
        service.destroy();
        // Destroying the service must remove its window from the window manager and show the
        // goodbye toast.
        assertFalse(windows().contains(window));
        assertEquals(app.getString(R.string.toast_destroy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootStartsTheClock() {
        boot();

        assertEquals(1, clocks().getChildCount());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void secondaryClockStandsBesideThePrimary() {
        put(R.string.pref_secondary_clock_enabled, true);
        put(R.string.pref_secondary_clock_timezone, "Asia/Tokyo");
        put(R.string.pref_secondary_clock_title, "Tokyo");
        put(R.string.pref_secondary_clock_time_format, "h:mm a");
        put(R.string.pref_secondary_clock_date_format, "dd.MM.yyyy");
        boot();

        assertEquals(2, clocks().getChildCount());
        // The secondary clock sits at index 0 and the primary at index 1 of the clock group.
        View secondary = clocks().getChildAt(0);
        assertEquals("Tokyo", text(secondary, R.id.view_clocktitle));
        // "h:mm a" allows one-digit hours, for example "9:05 AM".
        assertTrue(text(secondary, R.id.tvclock_time).matches("\\d\\d?:\\d\\d [AP]M"));
        assertEquals(now("dd.MM.yyyy", "Asia/Tokyo"), text(secondary, R.id.tvclock_date));
        TextView primaryTime = (TextView) clocks().getChildAt(1).findViewById(R.id.tvclock_time);
        // The secondary time is drawn at 30% of the primary's size. For example, 100 px primary
        // gives 30 px secondary, within half a pixel.
        assertEquals(primaryTime.getTextSize() * .3f, ((TextView) secondary.findViewById(R.id.tvclock_time)).getTextSize(), 0.5f);
    }

    @Test
    public void secondaryClockShowsItsOwnCustomDateFormat() {
        // Custom patterns are entered through the real settings screen, so each clock's own custom
        // key is written as the dialog writes it.
        PreferenceFragment settings = MainActivityTest.settings(MainActivityTest.launch(true).get());
        MainActivityTest.pickCustomDateFormat(settings, R.string.pref_primary_clock_date_format, "dd/MM");
        MainActivityTest.pickCustomDateFormat(settings, R.string.pref_secondary_clock_date_format, "yyyy");
        put(R.string.pref_secondary_clock_enabled, true);
        boot();

        String zone = TimeZone.getDefault().getID();
        // Index 0, the secondary, shows "yyyy"; index 1, the primary, keeps "dd/MM".
        assertEquals(now("yyyy", zone), text(clocks().getChildAt(0), R.id.tvclock_date));
        assertEquals(now("dd/MM", zone), text(clocks().getChildAt(1), R.id.tvclock_date));
    }

    @Test
    public void secondaryClockWithoutTitleStartsInAFreshProcess() {
        // With the shared static TIMEZONES map emptied, the secondary clock must still be built
        // when no title is set. Its title view is then hidden.
        MyPreferenceFragment.TIMEZONES.clear();
        put(R.string.pref_secondary_clock_enabled, true);
        boot();

        assertEquals(View.GONE, clocks().getChildAt(0).findViewById(R.id.view_clocktitle).getVisibility());
    }

    /** Lays the overlay out and tells whether the primary clock, added last, stands on the left. */
    private boolean primaryOnTheLeft() {
        // Measuring with UNSPECIFIED gives the natural size. layout is needed because getLeft
        // stays 0 for both clocks until views are placed.
        overlay().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        overlay().layout(0, 0, overlay().getMeasuredWidth(), overlay().getMeasuredHeight());
        return clocks().getChildAt(1).getLeft() < clocks().getChildAt(0).getLeft();
    }

    @Test
    public void cornerPlacesTheWindowAndOrdersTheClocksAndBackgroundIsShadow() {
        put(R.string.pref_secondary_clock_enabled, true);
        // "tl" puts the window at the top-left corner with the primary clock leftmost; "br" below
        // mirrors both.
        put(R.string.pref_clockpos, "tl");
        put(R.string.pref_textbg, true);
        boot();

        assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) overlay().getLayoutParams()).gravity);
        assertTrue(primaryOnTheLeft());
        // With the text background setting on, the group gets a plain color drawable in the shadow
        // color. Off, it has no background at all.
        assertEquals(app.getColor(R.color.textshadow), ((ColorDrawable) clocks().getBackground()).getColor());

        // Changed after boot, these settings must be applied to the overlay already on screen.
        put(R.string.pref_clockpos, "br");
        put(R.string.pref_textbg, false);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((WindowManager.LayoutParams) overlay().getLayoutParams()).gravity);
        assertFalse(primaryOnTheLeft());
        assertNull(clocks().getBackground());
    }

    @Test
    public void tapHidesTheClocksAndTheShowButtonBringsThemBack() {
        boot();
        View button = overlay().findViewById(R.id.btn_showhide);

        // Tapping the clock group hides it. Advancing the looper clock by 200 ms runs the delayed
        // work that finishes the hide and reveals the show button.
        clocks().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, clocks().getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        // 100 ms later the clocks must be fully visible again, alpha back to 1 exactly, and the
        // button gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, clocks().getVisibility());
        assertEquals(1f, clocks().getAlpha(), 0f);
        assertEquals(View.GONE, button.getVisibility());
    }
}
