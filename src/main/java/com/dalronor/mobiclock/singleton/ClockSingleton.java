/*
 * Keeps a software clock seeded from an outside time and advanced by a java.util.Timer thread once
 * a second. It also stores the last reported location and the current time stamp type. startTimer
 * and stopTimer share the object's lock with each tick, and a time of zero means no time is set.
 */
package com.dalronor.mobiclock.singleton;

import android.content.Context;

import com.dalronor.mobiclock.enums.TimeStampType;
import com.dalronor.mobiclock.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ClockSingleton {

    private static String TAG = ClockSingleton.class.getSimpleName();
    private static ClockSingleton instance;
    private Context context;
    private Timer timer;
    /**
     * volatile so that the unsynchronized getCurrentTime and isTimeSet see updates made on the
     * Timer thread.
     */
    private volatile long currentTimeInMilliSeconds;
    private double latitude, longitude;
    private TimeStampType currentTimeStampType;

    private ClockSingleton(Context context) {
        this.context = context;
        currentTimeInMilliSeconds = 0;
        timer = new Timer();
        latitude = 0.0;
        longitude = 0.0;
        currentTimeStampType = TimeStampType.NONE;
    }

    public static void init(Context context) {
        if (instance == null)
            instance = new ClockSingleton(context);
    }

    public static ClockSingleton getInstance() {
        return instance;
    }

    public void updateLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The stored time starts 5000 ms behind the given time and gains 1000 each second. The task
     * fires at once, so seeding with 60000 reads 56000 once that first tick has run.
     */
    public synchronized void startTimer(long currentTimeInMilliSeconds, TimeStampType timeStampType) {
        // Cancels any previous timer and resets the time and type before seeding again.
        stopTimer();
        timer = new Timer();
        // The tick compares this captured timer with the field to tell whether it still belongs to
        // the current run.
        final Timer tickTimer = timer;
        Log.e(TAG, "initialTime: " +currentTimeInMilliSeconds);
        this.currentTimeInMilliSeconds = currentTimeInMilliSeconds - 5000;
        // startTimer holds the lock, so the first tick cannot apply its increment until this
        // method returns. Example: seeding with 5000 stores 0, isTimeSet is false until that tick,
        // and then the value becomes 1000.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A tick still running when its timer is stopped or replaced must not overwrite
                // the reset or the new seed.
                synchronized (ClockSingleton.this) {
                    if (timer == tickTimer)
                        ClockSingleton.this.currentTimeInMilliSeconds = ClockSingleton.this.currentTimeInMilliSeconds + 1000;
                }
            }
        }, 0, 1000);
        // Set last because stopTimer above has just reset the type to NONE.
        this.currentTimeStampType = timeStampType;
    }

    public synchronized void stopTimer() {
        // Zero is the unset marker that isTimeSet reads.
        currentTimeInMilliSeconds = 0;
        if(timer != null)
            timer.cancel();
        timer = null;
        currentTimeStampType = TimeStampType.NONE;
    }

    public boolean isTimeSet() {
        return currentTimeInMilliSeconds != 0;
    }

    public long getCurrentTime() { return currentTimeInMilliSeconds; }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getTimeStampType() {
        // Returns the enum's int value, which is NONE's value after stopTimer.
        return currentTimeStampType.getValue();
    }
}
