package com.dalronor.mobiclock.api.asynctask;

import retrofit2.Response;

/**
 * A non-null answer can still be an HTTP error, so check code() first.
 */
public interface OnTaskCompleted {
    /**
     * Called on the main thread with the server's answer, or null when no answer came.
     */
    void onTaskCompleted(Response response);
}
