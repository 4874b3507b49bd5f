/*
 * The launcher activity makes sure the app may draw overlays, and starts or stops ClockService to
 * follow the on/off preference. onStart checks the overlay permission each time the activity comes
 * to the foreground. Without it, a screen asking for the permission is shown; with it, the
 * settings fragment is shown. requestPermission opens the system overlay settings, and
 * onActivityResult reports the outcome in a toast; the screen itself is chosen again on the next
 * onStart. A preference listener reacts only to the toggle key and calls startClock or stopClock.
 */
package com.melrefen.tvclock;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult to recognise the return from the overlay-permission settings.
     */
    private static final int PERMISSION_SYSTEM_ALERT_WINDOW_REQUEST_CODE = 0b1;

    /**
     * Held in a field because SharedPreferences keeps only a weak reference to its listeners.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChange;

    //constant intent for stopping/starting
    private Intent serviceIntent;

    private ViewGroup innerContent;

    /**
     * Scans the running services by class name so that startClock and stopClock act only when the
     * state actually changes.
     */
    private boolean isMyServiceRunning(Class<?> svc) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (svc.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    private void showMainContent() {
        final FragmentManager mgr = getFragmentManager();

        // The tag keeps repeated onStart calls from adding a second settings fragment, or
        // removing the view of the one already shown.
        if (mgr.findFragmentByTag("main") == null) {
            this.innerContent.removeAllViews();
            mgr.beginTransaction().replace(R.id.inner_content, new MyPreferenceFragment(), "main").commit();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The toggle defaults to on, so the clock starts on first launch.
        if (prefs.getBoolean(getString(R.string.pref_toggle), true)) {
            //start the clock...
            startClock();
        }

        prefChange = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the on/off toggle is handled here; the service rebuilds itself for all
                // other keys.
                if (key.equals(getString(R.string.pref_toggle))) {
                    boolean enabled = sharedPreferences.getBoolean(key, true);

                    if (enabled) {
                        startClock();
                    } else {
                        stopClock();
                    }
                }
            }
        };

        try {
            prefs.unregisterOnSharedPreferenceChangeListener(prefChange);
        } catch (IllegalArgumentException ignore) { }

        prefs.registerOnSharedPreferenceChangeListener(prefChange);
    }

    private void stopClock() {
        if(isMyServiceRunning(ClockService.class)) stopService(serviceIntent);
    }

    private void startClock() {
        if(!isMyServiceRunning(ClockService.class)) startService(serviceIntent);
    }

    /**
     * Replaces whatever the content area holds with the screen asking for the overlay permission.
     */
    private void showGetPermissionScreen() {
        innerContent.removeAllViews();
        LayoutInflater.from(this).inflate(R.layout.layout_get_permission, innerContent, true);
    }

    /**
     * Shown when no settings screen can handle the permission intent.
     */
    private void showManualGetPermissionScreen() {
        innerContent.removeAllViews();
        LayoutInflater.from(this).inflate(R.layout.layout_manual_grant_permission, innerContent, true);
    }

    @TargetApi(23) private void showFirstScreen() {
        // Before API 23 the overlay permission is granted at install time, so it counts as
        // granted.
        boolean canDrawOverlays = Build.VERSION.SDK_INT >= 23 ? Settings.canDrawOverlays(this) : true;

        if (canDrawOverlays)   {
            showMainContent();
        } else { //M permission handling
            showGetPermissionScreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceIntent = new Intent(this, ClockService.class);
        setContentView(R.layout.activity_main);

        innerContent = findViewById(R.id.inner_content);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onStart() {
        super.onStart();
        showFirstScreen();
    }

    /**
     * Opens the system screen for granting the overlay permission. If no activity handles that
     * intent, the manual-grant instructions are shown instead.
     */
    @TargetApi(23) public void requestPermission(View v) {
        Intent permIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

        try {
            startActivityForResult(permIntent, PERMISSION_SYSTEM_ALERT_WINDOW_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            showManualGetPermissionScreen();
        }
    }

    @TargetApi(23)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PERMISSION_SYSTEM_ALERT_WINDOW_REQUEST_CODE) {
            // The result code is not used; the permission is checked again directly.
            if (Settings.canDrawOverlays(this)) {
                Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
