package com.dalronor.mobiclock.models.api;

import java.util.ArrayList;

/**
 * Answer of the punch sync call: the performed times, in seconds, of the punches the server
 * rejected.
 */
public class ApiClockInOutSyncResult {
    /**
     * Null or missing means every punch that was sent counts as synced.
     */
    public ArrayList<Long> rejected;
}
