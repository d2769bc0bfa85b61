/*
 * Relays clock-in/out events, and the later notice that they have synced, to one registered
 * listener. A call made while no listener is set does nothing. init must run before getInstance
 * returns an instance.
 */
package com.dalronor.mobiclock.singleton;

import android.content.Context;

import com.dalronor.mobiclock.enums.Actions;

public class ClockInOutSingleton {

    private static String TAG = ClockInOutSingleton.class.getSimpleName();
    private static ClockInOutSingleton instance;
    private Context context;
    private ClockInOutCallback clockInOutCallback;

    private ClockInOutSingleton(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null)
            instance = new ClockInOutSingleton(context);
    }

    public static ClockInOutSingleton getInstance() {
        return instance;
    }

    public void employeeClockedInOut(Actions type) {
        // Forwards the Actions value unchanged to the listener.
        if(clockInOutCallback != null)
            clockInOutCallback.onEmployeeClockInOut(type);
    }

    public void employeeClockedInOutSynced() {
        if(clockInOutCallback != null)
            clockInOutCallback.onEmployeeClockInOutSynced();
    }

    public void setClockInOutCallback(ClockInOutCallback clockInOutCallback) {
        // A second registration replaces the first; passing null turns delivery off.
        this.clockInOutCallback = clockInOutCallback;
    }

    public interface ClockInOutCallback {
        void onEmployeeClockInOut(Actions type);
        void onEmployeeClockInOutSynced();
    }
}
