/*
 * Builds one clock view and keeps its text current. The constructor resolves the zone name to a
 * Joda zone. If that fails it falls back to a fixed GMT offset, or to the device zone with two
 * toasts. It then calls initClock, which inflates the layout into a FrameLayout, applies title and
 * date visibility and font sizes from the shared preferences, and shows the first reading. The
 * text only advances when updateClock is called again from outside. getRoot hands the container to
 * whoever places it on screen.
 */
package com.melrefen.tvclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;

public class Clock {
    /**
     * Captures the sign, the hour without a leading zero and the minutes, e.g. "GMT+5:30" becomes
     * the fixed offset "+05:30".
     */
    private static final Pattern GMT_OFFSET_ID = Pattern.compile("GMT(\\+|\\-)0?([0-9]+):([0-9]{2})");

    /**
     * Percentage used when the text-size preference is unset; 30 becomes a size factor of 0.3 in
     * initClock.
     */
    private final int DEFAULT_FONT_SIZE = 30;

    /**
     * Set once in the constructor by one of three routes and read on every updateClock.
     */
    private DateTimeZone tz;
    private final SimpleDateFormat sdfTime;
    private final SimpleDateFormat sdfDate;

    private FrameLayout root;

    private TextView clock;
    private TextView date;
    private TextView title;

    Clock(Context ctx, SharedPreferences prefs, String timezone, String timeFormat, String dateFormat, String title, boolean isPrimary) {
        sdfTime = new SimpleDateFormat(timeFormat, Locale.getDefault());
        sdfDate = new SimpleDateFormat(dateFormat, Locale.getDefault());

        try {
            tz = DateTimeZone.forID(timezone);
        } catch (IllegalArgumentException e) {
            // Fall back to a fixed offset for IDs of the form "GMT+hh:mm"
            Matcher matcher = GMT_OFFSET_ID.matcher(timezone);
            // find is unanchored, so the GMT part may sit anywhere in the ID. The hour is
            // re-padded to two digits because Joda's offset IDs need the "+hh:mm" form.
            if (matcher.find()) {
                tz = DateTimeZone.forID(String.format(Locale.US, "%s%02d:%s", matcher.group(1), Integer.parseInt(matcher.group(2)), matcher.group(3)));
            } else {
                // Neither a known zone ID nor a GMT offset: the device zone is used, and two
                // toasts name the rejected ID and the zone shown instead.
                tz = DateTimeZone.getDefault();

                Toast.makeText(ctx, String.format(ctx.getResources().getString(R.string.toast_timzeone_not_found), timezone), Toast.LENGTH_SHORT).show();
                Toast.makeText(ctx, String.format(ctx.getResources().getString(R.string.toast_timezone_use_default), tz.getName(System.currentTimeMillis())), Toast.LENGTH_SHORT).show();
            }
        }
        initClock(ctx, prefs, title, isPrimary);
    }

    public void updateClock() {
        // Both formatters get the zone before each format, so time and date always agree on the
        // same zone.
        sdfTime.setTimeZone(tz.toTimeZone());
        sdfDate.setTimeZone(tz.toTimeZone());

        String formattedTime = sdfTime.format(new Date());

        CharSequence timetext = formattedTime;
        // A time with no space, such as "15:45", yields one part and is shown unstyled.
        String[] timeParts = formattedTime.split(" ", 2);
        if (timeParts.length > 1) {
            int markerPos = 0;
            // A leading digit means the time comes first, as in "3:45 PM", so the marker is the
            // second part; otherwise it is the first, as in "PM 3:45".
            if (timeParts[0].charAt(0) >= '0' && timeParts[0].charAt(0) <= '9') {
                markerPos = 1;
            }

            // Pads the marker with one space on the side facing the time. For "3:45 PM" (markerPos
            // 1), " PM " is cut from 0 to 3 to give " PM". For "PM 3:45" (markerPos 0), it is cut
            // from 1 to 4 to give "PM ".
            timeParts[markerPos] = (" " + timeParts[markerPos] + " ").substring(1 - markerPos, timeParts[markerPos].length() - markerPos + 2);
            Log.i("TVClock", timeParts[markerPos]);
            SpannableString marker = new SpannableString(timeParts[markerPos]);
            // The marker, including its padding space, is drawn at half the clock's text size.
            marker.setSpan(new RelativeSizeSpan(0.5f), 0, timeParts[markerPos].length(), 0);
            // The text is split at its first space only, so a marker holding a space, such as
            // "p. m.", stays whole.
            timetext = (markerPos == 0 ? TextUtils.concat(marker, timeParts[1 - markerPos]) : TextUtils.concat(timeParts[1 - markerPos], marker));
        }
        clock.setText(timetext);
        date.setText(sdfDate.format(new Date()));
    }

    private void initClock(Context ctx, SharedPreferences prefs, String title, boolean isPrimary) {
        root = new FrameLayout(ctx);

        View inflated = LayoutInflater.from(ctx).inflate(R.layout.clock, root, true);

        clock = inflated.findViewById(R.id.tvclock_time);
        date = inflated.findViewById(R.id.tvclock_date);
        this.title = inflated.findViewById(R.id.view_clocktitle);

        this.title.setText(title);

        // The title shows only when the preference is on (default true) and the title is
        // non-empty, so an empty title never leaves a blank row.
        if (prefs.getBoolean(ctx.getResources().getString(R.string.pref_showtitle), true) && !TextUtils.isEmpty(title)) {
            this.title.setVisibility(View.VISIBLE);
        } else {
            this.title.setVisibility(View.GONE);
        }

        if (prefs.getBoolean(ctx.getResources().getString(R.string.pref_showdate), true)) {
            date.setVisibility(View.VISIBLE);
        } else {
            date.setVisibility(View.GONE);
        }

        //Configuration of text size start here
        final int standardClockFontSize = 33;
        final int standardTitleFontSize = 18;
        final int standardDateFontsize = 17;
        // The size preference is stored as a string percentage; "30" gives 0.3 and "50" gives 0.5.
        final float fontPrefFactor = Integer.parseInt(prefs.getString(ctx.getResources().getString(R.string.pref_text_size), String.valueOf(DEFAULT_FONT_SIZE))) / 100.0f;


        float res = 3.3333333f;
        // With the default factor 0.3, the clock is round(33 × 0.3 × 3.3333333) = 33sp, the title
        // 18sp and the date 17sp.
        final int clockfontsize = Math.round(standardClockFontSize * fontPrefFactor * res),
                titlefontsize = Math.round(standardTitleFontSize * fontPrefFactor * res),
                datefontsize = Math.round(standardDateFontsize * fontPrefFactor * res);

        clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, clockfontsize);
        this.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titlefontsize);
        date.setTextSize(TypedValue.COMPLEX_UNIT_SP, datefontsize);

        if (!isPrimary) {
            // getTextSize returns pixels, so 0.3 of it is set back as pixels.
            clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, clock.getTextSize() * .3f);
            date.setTextSize(TypedValue.COMPLEX_UNIT_PX, date.getTextSize() * .3f);
            this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.title.getTextSize() * .3f);
        }

        // Fills the views at once, so a new clock isn't blank until the next tick.
        updateClock();
    }

    public View getRoot() {
        return this.root;
    }
}
