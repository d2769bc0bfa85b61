/*
 * Passes app background and foreground transitions to one registered callback. Whatever code
 * detects the transition calls applicationWentToBackground or applicationWentToForeground, and
 * each call is forwarded only if a callback is set. Calls made with no callback are dropped.
 */
package com.dalronor.mobiclock.singleton;

import android.content.Context;

public class ApplicationBackgroundManager {

    private static String TAG = ApplicationBackgroundManager.class.getSimpleName();
    private static ApplicationBackgroundManager instance;
    private Context context;
    private ApplicationBackgroundManagerCallback applicationBackgroundManagerCallback;

    private ApplicationBackgroundManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Creates the instance once; getInstance returns null until this has run.
        if (instance == null)
            instance = new ApplicationBackgroundManager(context);
    }

    public static ApplicationBackgroundManager getInstance() {
        return instance;
    }

    public void applicationWentToBackground() {
        if(applicationBackgroundManagerCallback != null)
            applicationBackgroundManagerCallback.onAppWentToBackground();
    }

    public void applicationWentToForeground() {
        if(applicationBackgroundManagerCallback != null)
            applicationBackgroundManagerCallback.onAppWentToForeground();
    }

    public void setApplicationBackgroundManagerCallback(ApplicationBackgroundManagerCallback applicationBackgroundManagerCallback) {
        // Holds one listener only: a new callback replaces the old one, and null stops delivery.
        this.applicationBackgroundManagerCallback = applicationBackgroundManagerCallback;
    }

    public interface ApplicationBackgroundManagerCallback {
        void onAppWentToBackground();
        void onAppWentToForeground();
    }
}
