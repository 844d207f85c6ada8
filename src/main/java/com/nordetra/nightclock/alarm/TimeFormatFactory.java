/*
 * Writes a Calendar's time into two text views in the device's 12- or 24-hour style.
 * createFormatter reads that setting once, so a formatter keeps the style it was created with. The
 * 24-hour variant hides the AM/PM view, while the 12-hour variant fills it and makes it visible.
 */
package com.nordetra.nightclock.alarm;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TimeFormatFactory {

    public static ClockFormatter createFormatter(Context context) {

        final boolean is24hFormat = android.text.format.DateFormat.is24HourFormat(context);

        return is24hFormat ? new Clock24hFormatter() : new Clock12hFormatter();

    }


    public interface ClockFormatter {
        void display(Calendar cal, TextView hoursAndMinutes, TextView amPm);
    }


    private static class Clock24hFormatter implements ClockFormatter {

        /**
         * Two-digit hours from 00 to 23, so 7:05 PM shows as 19:05.
         */
        private final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        @Override
        public void display(Calendar cal, TextView hoursAndMinutes, TextView amPm) {

            hoursAndMinutes.setText(timeFormat.format(cal.getTime()));

            amPm.setVisibility(View.GONE);

        }
    }


    private static class Clock12hFormatter implements ClockFormatter {

        /**
         * Hour without a leading zero, from 1 to 12, so 19:05 shows as 7:05 and the marker goes in
         * the separate view.
         */
        private final DateFormat timeFormat = new SimpleDateFormat("h:mm",  Locale.getDefault());

        /**
         * Indexed by Calendar.AM_PM, which is 0 for AM and 1 for PM. Taken from the default locale
         * when the formatter is built.
         */
        private final String[] amPmStrings;

        public Clock12hFormatter() {

            // get am/pm markers of the default locale
            amPmStrings = DateFormatSymbols.getInstance().getAmPmStrings();

        }

        @Override
        public void display(Calendar cal, TextView hoursAndMinutes, TextView amPm) {

            // display hours and minutes
            hoursAndMinutes.setText(timeFormat.format(cal.getTime()));

            // display am/pm
            int ampmIndex = cal.get(Calendar.AM_PM);
            // Upper-cased with the default locale, so a lower-case marker such as pm still shows
            // as PM.
            amPm.setText(amPmStrings[ampmIndex].toUpperCase(Locale.getDefault()));
            amPm.setVisibility(View.VISIBLE);

        }

    }


}
