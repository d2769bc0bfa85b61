package com.dalronor.mobiclock.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting and view helpers shared by the screens.
 */
public class CommonMethods {

    /**
     * How long a warning stays on screen before hideViewDelayed hides it.
     */
    private static final long HIDE_VIEW_DELAY = 3000;

    public static String getTimeFromMillisecond(long milliseconds) {
        // "hh" is the 12-hour clock (01 to 12), so the AM/PM part comes from
        // getMeridiemTimeFromMillisecond. Locale.US fixes the digits and markers, and the device's
        // time zone applies.
        return new SimpleDateFormat("hh:mm", Locale.US).format(new Date(milliseconds));
    }

    public static String getMeridiemTimeFromMillisecond(long milliseconds) {
        // With Locale.US this is always AM or PM, whatever the device language.
        return new SimpleDateFormat("a", Locale.US).format(new Date(milliseconds));
    }

    public static String getDateFromMilliseconds(long milliseconds) {
        return new SimpleDateFormat("EEEE, MMM dd, yyyy", Locale.US).format(new Date(milliseconds));
    }

    /**
     * Reads the server's max_login ("yyyy-MM-dd HH:mm:ss"). This is an expiry check, so a null or
     * unreadable value reads as already expired.
     */
    public static Date getExpiryDateFromString(String maxLogin) {
        if (maxLogin != null) {
            try {
                // Parsed in the device's default time zone. SimpleDateFormat is lenient by
                // default, so out-of-range fields roll over instead of failing.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(maxLogin);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The epoch is earlier than any real expiry.
        return new Date(0);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, a new View stands in so there is a view to read a window token
        // from.
        if (view == null)
            view = new View(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideViewDelayed(final View view) {
        // Nothing cancels this, so a view shown again within the 3000 ms is still hidden when the
        // earlier timer fires.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, HIDE_VIEW_DELAY);
    }
}
