/*
 * Record of one clock-in or clock-out: its action, time string, location string, sync flag,
 * employee id and int timestamp-source code.
 */
package com.dalronor.mobiclock.models;

import com.dalronor.mobiclock.enums.Actions;

public class ClockInOut {
    public int id;
    public Actions action;
    public String peformed_at;
    public String lat_lng;
    public boolean is_sync;
    public String employeeId;
    public int timeStampType;

    public ClockInOut(int id, int action, String performed_at, String lat_lng, boolean is_sync, String employeeId, int timeStampType) {
        this.id = id;
        // Any int equal to clockIn's value becomes clockIn; every other int, including an unknown
        // one, becomes clockOut.
        this.action = action == Actions.clockIn.getValue() ? Actions.clockIn : Actions.clockOut;
        this.peformed_at = performed_at;
        this.lat_lng = lat_lng;
        this.is_sync = is_sync;
        this.employeeId = employeeId;
        this.timeStampType = timeStampType;
    }

    /**
     * Used when no id is known yet; id keeps its default of 0.
     */
    public ClockInOut(int action, String performed_at, String lat_lng, boolean is_sync, String employeeId, int timeStampType) {
        this.action = action == Actions.clockIn.getValue() ? Actions.clockIn : Actions.clockOut;
        this.peformed_at = performed_at;
        this.lat_lng = lat_lng;
        this.is_sync = is_sync;
        this.employeeId = employeeId;
        this.timeStampType = timeStampType;
    }
}
