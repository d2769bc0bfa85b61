package com.dalronor.mobiclock.api.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Shared base of the API tasks: the call runs off the main thread and its answer, or null when
 * none came, is reported to the listener on the main thread.
 */
public abstract class ApiTask<Params> extends AsyncTask<Params, Void, Response> {

    private static final String TAG = ApiTask.class.getSimpleName();
    private final OnTaskCompleted onTaskCompleted;

    protected ApiTask(OnTaskCompleted onTaskCompleted) {
        this.onTaskCompleted = onTaskCompleted;
    }

    /**
     * The call to make; param is the first argument given to execute, or null without one.
     */
    protected abstract Call<?> createCall(Params param);

    @SafeVarargs
    @Override
    protected final Response doInBackground(Params... params) {
        try {
            // Only the first argument is used and any others are ignored. An HTTP error status
            // still comes back as a Response, not as null.
            return createCall(params.length > 0 ? params[0] : null).execute();
        } catch (Exception e) {
            // This also catches exceptions thrown while building the call, such as a missing
            // argument or an uninitialised service, and turns them into a null answer.
            Log.e(TAG, "API call failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        // A null listener means the answer is dropped.
        if (onTaskCompleted != null)
            onTaskCompleted.onTaskCompleted(response);
    }
}
