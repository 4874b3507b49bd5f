/*
 * Tests for MainActivity's two screens: the overlay permission request, and the settings fragment
 * that takes its place once the permission is held. launch, settings and pickCustomDateFormat are
 * package-visible so the service tests can reach the same settings. Preference listeners are
 * called directly through change, rather than through clicks, and stored values are read back from
 * the default preferences. Toasts, recorded activity and service intents, and the shadowed
 * ActivityManager stand in for what the user or system would see.
 */
package com.melrefen.tvclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    static ActivityController<MainActivity> launch(boolean canDrawOverlays) {
        // The permission answer must be set before setup, since the activity decides during launch
        // which screen to show. Idling then runs work posted during setup.
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static PreferenceFragment settings(Activity activity) {
        // The settings fragment is found by its "main" tag and is null while the permission screen
        // is shown.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("main");
    }

    private static ViewGroup content(Activity activity) {
        // This container holds whichever screen is current: the permission screen or the settings
        // fragment's view.
        return (ViewGroup) activity.findViewById(R.id.inner_content);
    }

    /** What a preference does with a value the user picked or typed. */
    private static boolean change(Preference pref, Object value) {
        // Calls the preference's change listener directly. A false return means the value was
        // refused and will not be stored; a preference without a listener throws
        // NullPointerException.
        return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
    }

    @Test
    public void permissionIsAskedInSystemSettingsAndCheckedAgainOnReturn() {
        ActivityController<MainActivity> controller = launch(false);
        MainActivity activity = controller.get();
        // On the permission screen, child 0 is the explanation text and child 1 is the button that
        // opens system settings.
        ViewGroup screen = (ViewGroup) content(activity).getChildAt(0);
        assertEquals(app.getString(R.string.permission_needed), ((TextView) screen.getChildAt(0)).getText().toString());

        screen.getChildAt(1).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, sent.intent.getAction());
        // The permission is still absent when the result returns cancelled, so the denied toast is
        // expected.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());

        screen.getChildAt(1).performClick();
        sent = shadowOf(activity).getNextStartedActivityForResult();
        // The permission is granted before the result is delivered, as the system would do while
        // its settings screen is open.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());

        // Coming back through restart and resume must swap the permission screen for the settings
        // fragment's view.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(settings(activity).getView(), content(activity).getChildAt(0));
    }

    @Test
    public void withoutTheSettingsScreenTheManualGrantIsShown() {
        // With activity checking on, starting an intent that nothing resolves throws. The button
        // must fall back to replacing the screen with the manual-grant instructions.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = launch(false).get();

        ((ViewGroup) content(activity).getChildAt(0)).getChildAt(1).performClick();

        assertEquals(1, content(activity).getChildCount());
        assertEquals(app.getString(R.string.permission_manual), ((TextView) content(activity).getChildAt(0)).getText().toString());
    }

    @Test
    public void settingsFillZonesAndPreviewFormats() {
        PreferenceFragment settings = settings(launch(true).get());

        ListPreference zones = (ListPreference) settings.findPreference(app.getString(R.string.pref_secondary_clock_timezone));
        // Zone entries are labelled by the last part of the id, so "Asia/Kolkata" is listed as
        // "Kolkata"; the list has 40 entries.
        int kolkata = Arrays.asList(zones.getEntryValues()).indexOf("Asia/Kolkata");
        assertEquals("Kolkata", zones.getEntries()[kolkata]);
        assertEquals(40, zones.getEntries().length);

        CharSequence[] times = ((ListPreference) settings.findPreference(app.getString(R.string.pref_primary_clock_time_format))).getEntries();
        // Time format entries are previews of the current time, first 24-hour and then 12-hour.
        assertTrue(times[0].toString().matches("\\d\\d:\\d\\d"));
        assertTrue(times[1].toString().matches("\\d\\d?:\\d\\d [AP]M"));

        CharSequence[] dates = ((ListPreference) settings.findPreference(app.getString(R.string.pref_secondary_clock_date_format))).getEntries();
        // Entry 1 previews today's date in "dd.MM.yyyy", and entry 2 is the custom choice's label.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date()), dates[1]);
        assertEquals(app.getString(R.string.arr_pref_date_format_values_custom), dates[2]);
    }

    @Test
    public void textSizeIsRefusedOutside1To100AndForText() {
        EditTextPreference size = (EditTextPreference) settings(launch(true).get()).findPreference(app.getString(R.string.pref_text_size));

        // Both ends of the range, 1 and 100, are accepted.
        assertTrue(change(size, "1"));
        assertTrue(change(size, "100"));
        for (String refused : new String[] {"0", "101", "big"}) {
            // Toasts are reset per value so each check sees the toast caused by that value alone:
            // 0 and 101 are out of range, and "big" is not a number.
            ShadowToast.reset();
            assertFalse(refused, change(size, refused));
            assertEquals(app.getString(R.string.toast_invalid_textsize), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Picks "custom" in a clock's date format list and answers the dialog with the pattern. */
    static void pickCustomDateFormat(PreferenceFragment settings, int prefId, String pattern) {
        ListPreference list = (ListPreference) settings.findPreference(settings.getString(prefId));
        // Choosing "custom" is refused by the list itself; the value is only stored once the
        // dialog is answered with a valid pattern.
        assertFalse(change(list, settings.getString(R.string.arr_pref_date_format_values_custom)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null pattern stands for cancelling the dialog instead of answering it.
        if (pattern == null) {
            dialog.cancel();
        } else {
            ((EditText) shadowOf(dialog).getView()).setText(pattern);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // Idling runs whatever the dialog's click or cancel posted before the caller reads
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customDateFormatIsStoredAndSelected() {
        pickCustomDateFormat(settings(launch(true).get()), R.string.pref_primary_clock_date_format, "dd/MM");

        // The pattern is kept under a separate key, and the list's own value becomes the custom
        // choice.
        assertEquals("dd/MM", prefs.getString(app.getString(R.string.pref_primary_date_format_custom), null));
        assertEquals(app.getString(R.string.arr_pref_date_format_values_custom), prefs.getString(app.getString(R.string.pref_primary_clock_date_format), null));
    }

    @Test
    public void invalidOrCancelledCustomDateFormatChangesNothing() {
        PreferenceFragment settings = settings(launch(true).get());
        String before = prefs.getString(app.getString(R.string.pref_primary_clock_date_format), null);

        // "qq" is not a valid SimpleDateFormat pattern, so the invalid-format toast is shown and
        // nothing is stored. The cancel that follows also stores nothing.
        pickCustomDateFormat(settings, R.string.pref_primary_clock_date_format, "qq");
        assertEquals(app.getString(R.string.toast_invalid_date_format), ShadowToast.getTextOfLatestToast());
        pickCustomDateFormat(settings, R.string.pref_primary_clock_date_format, null);

        assertNull(prefs.getString(app.getString(R.string.pref_primary_date_format_custom), null));
        assertEquals(before, prefs.getString(app.getString(R.string.pref_primary_clock_date_format), null));
    }

    @Test
    public void onOffSettingStartsAndStopsTheClock() {
        MainActivity activity = launch(true).get();
        ComponentName clock = new ComponentName(app, ClockService.class);
        assertEquals(clock, shadowOf(activity).getNextStartedService().getComponent());
        // The start recorded at launch is cleared so the final check sees only the start caused by
        // the toggle.
        shadowOf(activity).clearStartedServices();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = clock;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        CheckBoxPreference toggle = (CheckBoxPreference) settings(activity).findPreference(app.getString(R.string.pref_toggle));

        // The service is reported as running before switching the toggle off, and as not running
        // before switching it back on. Off must stop ClockService, and on must start it.
        shadowOf(am).setServices(Collections.singletonList(running));
        toggle.setChecked(false);
        assertEquals(clock, shadowOf(activity).getNextStoppedService().getComponent());

        shadowOf(am).setServices(Collections.<ActivityManager.RunningServiceInfo>emptyList());
        toggle.setChecked(true);
        assertEquals(clock, shadowOf(activity).getNextStartedService().getComponent());
    }

    @Test
    public void settingsStayShownWhenComingBack() {
        ActivityController<MainActivity> controller = launch(true);

        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one child, the settings view, shows that coming back does not add the fragment's
        // view a second time.
        assertEquals(1, content(controller.get()).getChildCount());
        assertSame(settings(controller.get()).getView(), content(controller.get()).getChildAt(0));
    }
}
