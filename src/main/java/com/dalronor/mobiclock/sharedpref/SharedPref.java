/*
 * Wraps the app's private SharedPreferences file for the access token, the Firebase token and the
 * stopped-by-us service flag. init must run before getInstance, which otherwise returns null. The
 * preferences are looked up again on every read and write.
 */
package com.dalronor.mobiclock.sharedpref;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

    private static String TAG = SharedPref.class.getSimpleName();
    private static SharedPref instance;
    private final String APP_PREF_NAME = "MobiClockPreference";
    private final String PROPERTY_ACCESS_TOKEN = "PropertyAccessToken";
    private final String PROPERTY_FIREBASE_TOKEN = "PropertyFirebaseToken";
    private final String PROPERTY_STOP_SERVICE_BY_US = "stop_service";
    private Context context;

    private SharedPref(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Only the first call creates the instance; the contexts passed to later calls are
        // ignored.
        if (instance == null)
            instance = new SharedPref(context);
    }

    public static SharedPref getInstance() {
        return instance;
    }

    private SharedPreferences getAppPreference() {
        // MODE_MULTI_PROCESS asks the platform to reload the file when another process changes it.
        return context.getSharedPreferences(APP_PREF_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public void setAccessToken(String accessToken) {
        SharedPreferences.Editor editor = getAppPreference().edit();
        editor.putString(PROPERTY_ACCESS_TOKEN, accessToken);
        editor.apply();
    }

    public String getAccessToken() {
        return getAppPreference().getString(PROPERTY_ACCESS_TOKEN, "");
    }

    public String getBearerAccessToken() {
        // Concatenates with whatever is stored, so an unset token yields "Bearer " followed by
        // nothing.
        return "Bearer " + getAppPreference().getString(PROPERTY_ACCESS_TOKEN, "");
    }

    public void setFirebaseToken(String firebaseToken) {
        SharedPreferences.Editor editor = getAppPreference().edit();
        editor.putString(PROPERTY_FIREBASE_TOKEN, firebaseToken);
        editor.apply();
    }

    public String getFirebaseToken() {
        return getAppPreference().getString(PROPERTY_FIREBASE_TOKEN, "");
    }

    public void setServiceStoppedByUs(boolean isServiceStopped) {
        SharedPreferences.Editor editor = getAppPreference().edit();
        editor.putBoolean(PROPERTY_STOP_SERVICE_BY_US, isServiceStopped);
        // apply() queues an asynchronous write, and commit() writes the same editor again
        // synchronously before returning.
        editor.apply();
        editor.commit();
    }

    public boolean getServiceStoppedByUs() {
        // Defaults to false when the flag was never written.
        return getAppPreference().getBoolean(PROPERTY_STOP_SERVICE_BY_US, false);
    }
}
