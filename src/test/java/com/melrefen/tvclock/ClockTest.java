/*
 * Tests for Clock built directly, outside the service, covering zone resolution, the 12-hour
 * marker span, title and date visibility, and text size scaling. Every clock here uses the date
 * pattern "dd.MM.yyyy" and a time format and title chosen by each test.
 */
package com.melrefen.tvclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private TextView view(Clock clock, int id) {
        // Views are looked up under the clock's root view, which the clock fills when it is
        // constructed.
        return (TextView) clock.getRoot().findViewById(id);
    }

    private Clock clock(String zone, String timeFormat, String title) {
        return new Clock(app, prefs, zone, timeFormat, "dd.MM.yyyy", title, true);
    }

    /** The clock's time in the zone, allowing for a minute that turns while it is built. */
    private void assertShowsTime(TimeZone zone, String zoneId) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        format.setTimeZone(zone);
        // The expected text is taken once before and once after building the clock. Either value
        // passes, so a minute turning over mid-test, such as 10:59 to 11:00, does not fail it.
        String before = format.format(new Date());
        String shown = view(clock(zoneId, "HH:mm", ""), R.id.tvclock_time).getText().toString();
        assertTrue(shown, shown.equals(before) || shown.equals(format.format(new Date())));
    }

    @Test
    public void zoneByIdElseGmtOffsetElseDeviceZone() {
        assertShowsTime(TimeZone.getTimeZone("Asia/Kathmandu"), "Asia/Kathmandu");
        assertShowsTime(TimeZone.getTimeZone("GMT+05:30"), "GMT+05:30");
        // "GMT+5:30" must resolve to the same offset as the padded form "GMT+05:30", without a
        // toast.
        assertShowsTime(TimeZone.getTimeZone("GMT+05:30"), "GMT+5:30");
        assertEquals(0, ShadowToast.shownToastCount());

        // An unknown zone id falls back to the device zone. After this single call two toasts have
        // been shown, one of them the not-found toast naming the id.
        assertShowsTime(TimeZone.getDefault(), "Mars/Olympus");
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_timzeone_not_found, "Mars/Olympus")));
    }

    /**
     * Exactly one RelativeSizeSpan at half size must cover the AM/PM marker together with its
     * separating space, on whichever side of the time it stands.
     */
    private void assertHalfSizeMarker(String timeFormat, String marker) {
        Spanned shown = (Spanned) view(clock("UTC", timeFormat, ""), R.id.tvclock_time).getText();
        RelativeSizeSpan[] spans = shown.getSpans(0, shown.length(), RelativeSizeSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0.5f, spans[0].getSizeChange(), 0f);
        String spanned = shown.subSequence(shown.getSpanStart(spans[0]), shown.getSpanEnd(spans[0])).toString();
        assertTrue(spanned, spanned.matches(marker));
    }

    @Test
    public void twelveHourMarkerIsHalfSizeOnEitherSide() {
        assertHalfSizeMarker("h:mm a", " [AP]M");
        assertHalfSizeMarker("a h:mm", "[AP]M ");
    }

    @Test
    public void titleAndDateFollowTheirSettings() {
        Clock shown = clock("UTC", "HH:mm", "Home");
        assertEquals(View.VISIBLE, view(shown, R.id.view_clocktitle).getVisibility());
        assertEquals(View.VISIBLE, view(shown, R.id.tvclock_date).getVisibility());
        assertEquals(View.GONE, view(clock("UTC", "HH:mm", ""), R.id.view_clocktitle).getVisibility());

        // Both settings are off from here on, so the clock built next must hide its title and date
        // even though a title is given.
        prefs.edit().putBoolean(app.getString(R.string.pref_showtitle), false)
                .putBoolean(app.getString(R.string.pref_showdate), false).commit();
        Clock hidden = clock("UTC", "HH:mm", "Home");
        assertEquals(View.GONE, view(hidden, R.id.view_clocktitle).getVisibility());
        assertEquals(View.GONE, view(hidden, R.id.tvclock_date).getVisibility());
    }

    @Test
    public void textSizePercentageScalesTimeTitleAndDate() {
        // A text size of "60" percent yields these pixel sizes at the default density, each
        // checked within half a pixel.
        prefs.edit().putString(app.getString(R.string.pref_text_size), "60").commit();
        Clock clock = clock("UTC", "HH:mm", "Home");

        assertEquals(66f, view(clock, R.id.tvclock_time).getTextSize(), 0.5f);
        assertEquals(36f, view(clock, R.id.view_clocktitle).getTextSize(), 0.5f);
        assertEquals(34f, view(clock, R.id.tvclock_date).getTextSize(), 0.5f);
    }
}
