package com.melrefen.tvclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start, with Robolectric as its host; not a test. It launches MainActivity as the
 * launcher does and prints the texts of the screen it shows. With -Dgrant=true the overlay
 * permission is given as the system settings would, and the clock service MainActivity asked
 * for is created and its overlay printed. Run: mvn -q test -Dtest=Start [-Dgrant=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        ShadowSettings.setCanDrawOverlays(Boolean.getBoolean("grant"));
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("== Screen");
        print(activity.getWindow().getDecorView());

        Intent service = shadowOf(activity).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(ClockService.class, service).create().startCommand(0, 1);
            System.out.println("== Overlay");
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
                if (view != activity.getWindow().getDecorView()) {
                    print(view);
                }
            }
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
