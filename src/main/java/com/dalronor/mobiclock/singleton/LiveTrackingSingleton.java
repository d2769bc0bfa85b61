/*
 * Forwards each live location update to one registered listener. Updates that arrive while no
 * listener is set are dropped and not stored, so a listener that registers later sees only the
 * locations that follow. init must run before getInstance returns an instance.
 */
package com.dalronor.mobiclock.singleton;

import android.content.Context;
import android.location.Location;

public class LiveTrackingSingleton {

    private static String TAG = LiveTrackingSingleton.class.getSimpleName();
    private static LiveTrackingSingleton instance;
    private Context context;
    private LiveTrackingCallback liveTrackingCallback;

    private LiveTrackingSingleton(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null)
            instance = new LiveTrackingSingleton(context);
    }

    public static LiveTrackingSingleton getInstance() {
        return instance;
    }

    public void updateLiveLocation(Location location) {
        // The Location object is passed on as it is, with no filtering.
        if(liveTrackingCallback != null)
            liveTrackingCallback.onLocationUpdated(location);
    }

    public void setLiveTrackingCallback(LiveTrackingCallback liveTrackingCallback) {
        // Only the latest listener receives updates; null turns them off.
        this.liveTrackingCallback = liveTrackingCallback;
    }

    public interface LiveTrackingCallback {
        void onLocationUpdated(Location location);
    }
}
