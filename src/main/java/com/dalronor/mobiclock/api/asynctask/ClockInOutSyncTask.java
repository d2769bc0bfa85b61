/*
 * Runs the punch sync call with the request ClockInOutSyncService builds for one employee; the
 * request is the first argument to execute, and the listener gets the Response or null.
 */
package com.dalronor.mobiclock.api.asynctask;

import com.dalronor.mobiclock.api.ApiManager;
import com.dalronor.mobiclock.models.api.ApiClockInOutSyncRequest;

import retrofit2.Call;

public class ClockInOutSyncTask extends ApiTask<ApiClockInOutSyncRequest> {

    public ClockInOutSyncTask(OnTaskCompleted onTaskCompleted) {
        super(onTaskCompleted);
    }

    @Override
    protected Call<?> createCall(ApiClockInOutSyncRequest request) {
        return ApiManager.getApiService().syncClockInOut(request);
    }
}
