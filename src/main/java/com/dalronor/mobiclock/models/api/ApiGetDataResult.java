package com.dalronor.mobiclock.models.api;

/**
 * Answer of the app data call read at start; force_update_version is a version code as text.
 */
public class ApiGetDataResult {
    public Data data;

    public static class Data {
        /**
         * Text, so it must be parsed before comparing it with the installed version code.
         */
        public String force_update_version;
    }
}
