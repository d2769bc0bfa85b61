package com.dalronor.mobiclock.models.api;

import java.util.ArrayList;

/**
 * Body of the punch sync call: one employee's pending punches, each with its time in seconds.
 */
public class ApiClockInOutSyncRequest {
    public String employeeId;
    public ArrayList<Punch> clock_in_out = new ArrayList<>();

    public static class Punch {
        /**
         * This is Actions.getValue, not the enum name.
         */
        public int action;
        public String lat_lng;
        public int time_stamp_type;
        /**
         * Seconds. The sync answer's rejected list repeats these values.
         */
        public long performed_at;
    }
}
