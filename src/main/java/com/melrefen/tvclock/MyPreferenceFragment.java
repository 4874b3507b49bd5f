/*
 * Builds the settings screen from R.xml.preferences and fills several lists at runtime: time zone
 * choices come from an asset file, and time and date format choices are shown as previews of the
 * current moment. Change listeners check the text size and intercept the custom date format
 * option. That option opens a dialog which checks a pattern and writes it, together with the
 * custom marker value, straight to the default shared preferences. onCreate assigns prefs, so it
 * must run before that dialog's OK handler can save anything.
 */
package com.melrefen.tvclock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MyPreferenceFragment
        extends PreferenceFragment
{

    /**
     * Static map from zone id to display name, filled by onCreate. It outlives any one fragment,
     * and a repeated id overwrites the earlier name.
     */
    public static final Map<String, String> TIMEZONES =
            new HashMap<String, String>();

    private SharedPreferences prefs;

    /**
     * Shows a text dialog for a date pattern. isPrimary picks whether the primary or secondary
     * clock's two keys get written.
     */
    private void setCustomDateFormat(final boolean isPrimary)
    {
        final Resources res = getResources();

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        final EditText input =
                new EditText(getActivity());

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(res.getString(R.string.
                custom_date_format_input_hint));

        builder.setView(input);

        builder.setTitle(res.getString(R.string.
                custom_date_format_input_title));

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                final String pattern = String.valueOf(input.getText());
                Log.i("TVClock", pattern);

                try
                {
                    // Built only to check the pattern; an invalid one throws here, and the toast
                    // and early return leave both preferences untouched.
                    new SimpleDateFormat(pattern, Locale.getDefault());
                }
                catch (final IllegalArgumentException e)
                {
                    Toast.makeText(getActivity(),
                            R.string.toast_invalid_date_format,
                            Toast.LENGTH_SHORT).show();

                    return;
                }


                // The list key gets the custom marker value and the separate custom key holds the
                // pattern itself, so both must be written together.
                final int PREF_ID = isPrimary ?
                        R.string.pref_primary_clock_date_format :
                        R.string.pref_secondary_clock_date_format;

                final int PREF_CUSTOM_ID = isPrimary ?
                        R.string.pref_primary_date_format_custom :
                        R.string.pref_secondary_date_format_custom;

                // Writes directly to SharedPreferences rather than through the ListPreference,
                // because the list's change listener returned false for the custom choice.
                prefs.edit()
                        .putString(res.getString(PREF_CUSTOM_ID),
                                pattern)
                        .putString(res.getString(PREF_ID),
                                res.getString(R.string.arr_pref_date_format_values_custom))
                        .apply();
            }
        });

        builder.setCancelable(true);

        builder.show();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be assigned before any dialog can open, because the OK handler uses it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        addPreferencesFromResource(R.xml.preferences);

        final Resources res = getResources();

        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        final EditTextPreference etp =
                (EditTextPreference)preferenceScreen.
                        findPreference(res.getString(R.string.pref_text_size));

        etp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(final Preference pref, final Object newValue)
            {
                try
                {
                    // A non-numeric string throws here; an out-of-range number such as 0 or 101 is
                    // thrown into the same catch so both cases show one toast and are refused.
                    final int textSize = Integer.parseInt((String)newValue);

                    if (textSize >= 1 && textSize <= 100)
                        return true;
                    else
                        throw new NumberFormatException();
                }
                catch (NumberFormatException e)
                {
                    Toast.makeText(getActivity(),
                            R.string.toast_invalid_textsize,
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });

        final ListPreference timezone1 =
                (ListPreference)preferenceScreen.
                        findPreference(res.getString(R.string.pref_primary_clock_timezone));

        final ListPreference timezone2 =
                (ListPreference)preferenceScreen.
                        findPreference(res.getString(R.string.pref_secondary_clock_timezone));

        // Stays empty if the asset cannot be read, which leaves both zone lists with no entries.
        List<String> lines = new ArrayList<String>();
        try
        {
            final InputStream stream =
                    res.getAssets().open("timezones.txt");
            // The buffer is sized from available() and filled by one read call.
            final byte[] buffer = new byte[stream.available()];
            //noinspection ResultOfMethodCallIgnored
            stream.read(buffer);
            stream.close();
            String content = new String(buffer, Charset.forName("utf-8"));
            lines = new ArrayList<String>(Arrays.asList(content.split("\n")));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        List<String> zoneIds =
                new ArrayList<String>();

        // Each line is "id=name", for example "Europe/Paris=Paris" gives id Europe/Paris and name
        // Paris.
        for (String line : lines)
        {
            final String id = line.split("=")[0];
            final String name = line.split("=")[1];

            // getTimeZone answers "GMT" for an id it does not know.
            if (TimeZone.getTimeZone(id).getID().equals(id))
            {
                // Only ids that round-trip through TimeZone are kept; others are logged and appear
                // in neither the map nor the list.
                TIMEZONES.put(id, name);
                zoneIds.add(id);
            }
            else
                Log.w("TVClock", "FAILED TIMEZONE " + id);
        }

        // Adds the device zone so that name lookups for it succeed. It is not added to zoneIds, so
        // it is not offered in the list.
        if (TIMEZONES.get(TimeZone.getDefault().getID()) == null)
        {
            Log.w("TVClock", "DEFAULT TIMEZONE IS NOT IN APP " +
                    TimeZone.getDefault().getID());
            TIMEZONES.put(TimeZone.getDefault().getID(),
                    TimeZone.getDefault().getDisplayName());
        }

        // The two arrays are parallel, so index i holds the label and the stored id of the same
        // zone, in file order.
        CharSequence[] entryArray = new CharSequence[zoneIds.size()];
        CharSequence[] valueArray = new CharSequence[zoneIds.size()];

        {
            int count = 0;
            for (final String val: zoneIds)
            {
                valueArray[count] = val;
                entryArray[count] = TIMEZONES.get(val);
                count++;
            }
        }

        // Used further down as the starting value for either zone list that has nothing stored
        // yet.
        String defID = TimeZone.getDefault().getID();

        timezone1.setEntries(entryArray);
        timezone1.setEntryValues(valueArray);

        timezone2.setEntries(entryArray);
        timezone2.setEntryValues(valueArray);

        // Each time pattern is rendered with the current time, so the list shows sample output
        // instead of the raw pattern; only the labels are replaced here.
        final String[] timeFormats =
                res.getStringArray(R.array.pref_time_format_values);
        final String[] outputTimes =
                new String[timeFormats.length];

        for (int i = 0; i < timeFormats.length; i++)
        {
            final SimpleDateFormat sm =
                    new SimpleDateFormat(timeFormats[i], Locale.getDefault());
            outputTimes[i] = sm.format(new Date());
        }

        final String[] dateFormats =
                res.getStringArray(R.array.pref_date_format_values);
        final String[] outputDates =
                new String[dateFormats.length];

        // the last entry is the "custom" option and is shown as is
        for (int i = 0; i < dateFormats.length-1; i++)
        {
            final SimpleDateFormat sm =
                    new SimpleDateFormat(dateFormats[i], Locale.getDefault());
            outputDates[i] = sm.format(new Date());
        }

        outputDates[outputDates.length-1] = dateFormats[outputDates.length-1];

        final ListPreference timeFormatPref1 =
                (ListPreference)preferenceScreen.
                        findPreference(getString(R.string.pref_primary_clock_time_format));

        timeFormatPref1.setEntries(outputTimes);

        final ListPreference timeFormatPref2 =
                (ListPreference)preferenceScreen.
                        findPreference(getString(R.string.pref_secondary_clock_time_format));

        timeFormatPref2.setEntries(outputTimes);


        final ListPreference dateFormatPref1 =
                (ListPreference)preferenceScreen.
                        findPreference(getString(R.string.pref_primary_clock_date_format));

        // Any choice other than the custom marker is accepted as is; the custom marker is refused
        // and the dialog stores it instead, once a pattern has been checked.
        dateFormatPref1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(final Preference pref, final Object newValue)
            {
                if (!newValue.toString().equals(res.getString(R.string.arr_pref_date_format_values_custom)))
                    return true;

                setCustomDateFormat(true);

                return false;
            }
        });

        dateFormatPref1.setEntries(outputDates);

        final ListPreference dateFormatPref2 =
                (ListPreference)preferenceScreen.
                        findPreference(getString(R.string.pref_secondary_clock_date_format));

        // Same handling as the primary list, but the dialog writes the secondary clock's keys.
        dateFormatPref2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(final Preference pref, final Object newValue)
            {
                if (!newValue.toString().equals(res.getString(R.string.arr_pref_date_format_values_custom)))
                    return true;

                setCustomDateFormat(false);

                return false;
            }
        });

        dateFormatPref2.setEntries(outputDates);

        // Only fills an unset value, so a zone the user chose earlier is kept.
        if (timezone1.getValue() == null)
            timezone1.setValue(defID);

        if (timezone2.getValue() == null)
            timezone2.setValue(defID);

    }
}
