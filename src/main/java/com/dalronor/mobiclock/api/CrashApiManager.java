package com.dalronor.mobiclock.api;

import android.content.Context;

/**
 * Holds the client that log uploads go through, kept apart from the app's other API calls.
 */
public class CrashApiManager {

    /**
     * This is a separate instance from ApiManager's, built with the same base URL, converter and
     * timeouts.
     */
    private static ApiService apiService;

    public static void init(Context context) {
        // UploadLogTask needs this to have run first.
        if (apiService == null)
            apiService = ApiManager.createApiService();
    }

    public static ApiService getApiService() {
        return apiService;
    }
}
