/*
 * Application class that boots the app. onCreate initializes the app-wide singletons and fills the
 * static fields: SDK flags, version code, screen pixels, storage paths and the tablet flag. It
 * then starts a background thread that fetches network time with TrueTime and starts
 * ClockSingleton's timer with it, tagged INTERNET. The static helpers read the context field set
 * in onCreate, so they need onCreate to have run. As its own ActivityLifecycleCallbacks, it counts
 * started activities and tells ApplicationBackgroundManager when the app moves between foreground
 * and background, ignoring configuration changes.
 */
package com.dalronor.mobiclock.global;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.instacart.library.truetime.TrueTime;
import com.dalronor.mobiclock.api.ApiManager;
import com.dalronor.mobiclock.api.CrashApiManager;
import com.dalronor.mobiclock.database.DB;
import com.dalronor.mobiclock.enums.TimeStampType;
import com.dalronor.mobiclock.sharedpref.SharedPref;
import com.dalronor.mobiclock.singleton.ApplicationBackgroundManager;
import com.dalronor.mobiclock.singleton.ClockInOutSingleton;
import com.dalronor.mobiclock.singleton.ClockSingleton;
import com.dalronor.mobiclock.singleton.CustomLogManager;
import com.dalronor.mobiclock.singleton.EmployeeSingleton;
import com.dalronor.mobiclock.singleton.LiveTrackingSingleton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    private final static String TAG = App.class.getSimpleName();

    /**
     * Defaults to 1 and keeps that value if reading the package info in onCreate fails.
     */
    public static int APP_VERSION_CODE = 1;
    public static boolean isHoneycombAbove = false;
    public static boolean isICSAbove = false;
    public static boolean isLargeLayout = false;
    /**
     * Placeholder sizes until onCreate overwrites both with the display's pixel size.
     */
    public static int platformHeight = 320;
    public static int platformWidth = 480;
    /**
     * Application context assigned in onCreate; each static helper that reads it either throws or
     * returns its fallback if called before then.
     */
    private static Context context;
    public static String PACKAGE_NAME = "";
    public static boolean isTablet = false;
    public static boolean isTablet7Inch = false;
    public static boolean isTablet10Inch = false;
    public static String sdPath;
    public static String sdPathTemp;
    public static String crashSDPath;
    /**
     * Count of activities started and not yet stopped; 0 means none are started.
     */
    private int activityReferences = 0;
    /**
     * Set from the activity most recently stopped; it lets a stop/start pair during a
     * configuration change skip both notifications.
     */
    private boolean isActivityChangingConfigurations = false;
    public static long lastKnowTime = 0;
    public static double lastKnownLatitude = 0.0;
    public static double lastKnownLongitude = 0.0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Instantiating all the singletons
        ApplicationBackgroundManager.init(this);
        // Registered after ApplicationBackgroundManager.init because the start/stop callbacks call
        // its getInstance().
        registerActivityLifecycleCallbacks(this);
        ClockSingleton.init(this);
        DB.init(this);
        ApiManager.init(this);
        SharedPref.init(this);
        LiveTrackingSingleton.init(this);
        ClockInOutSingleton.init(this);
        EmployeeSingleton.init(this);
        CustomLogManager.init(this);
        CrashApiManager.init(this);

        // Builds a VM policy with no checks enabled and installs it, replacing any VM policy
        // already in effect.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            isICSAbove = true;
        } else {
            isICSAbove = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            isHoneycombAbove = true;
        } else {
            isHoneycombAbove = false;
        }

        Log.i(TAG, "is ICS OR Above: " + isICSAbove);
        Log.i(TAG, "is Honeycomb OR Above: " + isHoneycombAbove);

        // Must come before the display-metrics read below, which goes through this static field
        // rather than getApplicationContext().
        App.context = getApplicationContext();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            APP_VERSION_CODE = pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        platformWidth = dm.widthPixels;
        platformHeight = dm.heightPixels;

        PACKAGE_NAME = getApplicationContext().getPackageName();
        // With package name p the path is <external storage>/Android/data/p/.MobiClock; the Temp
        // and stacktrace folders sit inside it.
        sdPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data"
                + "/"
                + PACKAGE_NAME
                + "/.MobiClock";
        sdPathTemp = sdPath + File.separator + "Temp";
        crashSDPath = sdPath + File.separator + "stacktrace";

        isTablet = isTablet(this);
        Log.i(TAG, "is Tablet: " + isTablet);

        // TrueTime initialization does network I/O, which Android forbids on the main thread, so
        // it runs here; if it throws IOException, the timer is not started from this thread and
        // only the log shows it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    TrueTime
                            .build()
                            .initialize();
                    // Seeds the app's clock with the network time until a GPS fix replaces it.
                    ClockSingleton.getInstance().startTimer(TrueTime.now().getTime(), TimeStampType.INTERNET);
                } catch (IOException e) {
                    Log.e(TAG, " ... EXCEPTION ... ");
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    /**
     * This method is used to perform operation which requires device read/write
     * permission
     */
    public static void checkForAppFolder() {
        // Depends on sdPath and crashSDPath from onCreate; any exception, including one from a
        // null path, is printed and swallowed.
        try {
            File appFolder = new File(sdPath);
            // .nomedia is created only when the app folder itself is new, so an existing folder
            // without it stays without it.
            if (!appFolder.exists()) {
                appFolder.mkdirs();
                File nomedia = new File(sdPath + "/.nomedia");
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG,
                            "Eroro in creating nomead : " + e.getMessage());
                    e.printStackTrace();
                }
            }
            appFolder = new File(crashSDPath);
            if (!appFolder.exists()) {
                appFolder.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getAppContext() {
        return context;
    }

    // ==============[ NETWORK METHODS ]==============

    public static boolean isOnline() {
        // Any exception, such as one from a null context, ends in false.
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            NetworkInfo mobNetInfo = conMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            NetworkInfo dunNetInfo = conMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE_DUN);

            NetworkInfo hipriNetInfo = conMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);

            // Tries Wi-Fi, mobile, mobile DUN and mobile HIPRI in that order; a null NetworkInfo
            // for a type is skipped, and the first connected one returns true.
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            if (mobNetInfo != null && mobNetInfo.isConnected()) {
                return true;
            }
            if (dunNetInfo != null && dunNetInfo.isConnected()) {
                return true;
            }
            if (hipriNetInfo != null && hipriNetInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    public static boolean isWifiOnline() {
        // Same as isOnline but checks Wi-Fi only; a missing Wi-Fi NetworkInfo or any exception
        // gives false.
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // ==============[ UI/UX METHODS ]==============

    public static int getResId(String variableName, Class<?> c) {

        try {
            // getDeclaredField searches only fields declared directly on c, so inherited fields
            // are not found.
            Field idField = c.getDeclaredField(variableName);
            // For a static int field the object argument is ignored and its value returned; any
            // lookup or access failure returns -1.
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: at density 1.5, 3 dp gives 4.5 + 0.5 =
        // 5.0, so 5 px; at density 2.0, 10 dp gives 20.5, so 20 px.
        return (int) (dp * density + 0.5);
    }

    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        // Divides by xdpi/160 rather than by density; for example, xdpi 320 gives a factor of 2,
        // so 100 px becomes 50. The division is done in float, then rounded.
        return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * This method is used to check whether app is running in tab or mobile
     */
    public boolean isTablet(Context context) {
        // Masking screenLayout with SIZE_MASK isolates its size bits; only LARGE or XLARGE counts
        // as a tablet, so NORMAL and SMALL screens return false.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static String loadJSONFromAsset(String strName) {
        String json = null;
        try {

            InputStream is = context.getAssets().open(strName);

            // The buffer is sized from available() and filled by a single read call, then decoded
            // as UTF-8; an IOException from open or read returns null.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public static String imei() {
        // Returns the Settings.Secure.ANDROID_ID string and logs it.
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Log.i(TAG, "Device: " + deviceId);
        return deviceId;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
    @Override
    public void onActivityStarted(Activity activity) {
        // Pre-increment, so going from 0 to 1 means the first started activity. For example, a
        // single rotating activity stops with the flag true (count 0, no background call), and its
        // replacement starts with the flag still true (count 1, no foreground call).
        if (++activityReferences == 1 && !isActivityChangingConfigurations)
        {
            // App enters foreground
            Log.e(TAG, "Application goes to Foreground");
            ApplicationBackgroundManager.getInstance().applicationWentToForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Read before the decrement so that the check below and the next onActivityStarted both
        // know whether this stop is part of a configuration change.
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        // A later stop without a configuration change drops the count to 0 with the flag false,
        // which reports background.
        if (--activityReferences == 0 && !isActivityChangingConfigurations)
        {
            // App enters background
            Log.e(TAG, "Application goes to Background");
            ApplicationBackgroundManager.getInstance().applicationWentToBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }


    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
