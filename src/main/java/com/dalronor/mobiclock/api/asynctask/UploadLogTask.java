/*
 * Uploads a log through CrashApiManager's client rather than ApiManager's, so CrashApiManager.init
 * must have run; the raw answer or null reaches the listener.
 */
package com.dalronor.mobiclock.api.asynctask;

import com.dalronor.mobiclock.api.CrashApiManager;
import com.dalronor.mobiclock.models.api.UploadLogRequest;

import retrofit2.Call;

public class UploadLogTask extends ApiTask<UploadLogRequest> {

    public UploadLogTask(OnTaskCompleted onTaskCompleted) {
        super(onTaskCompleted);
    }

    @Override
    protected Call<?> createCall(UploadLogRequest request) {
        return CrashApiManager.getApiService().uploadLog(request);
    }
}
