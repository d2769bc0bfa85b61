/*
 * Fetches the app data answer; execute is called with no argument, so createCall gets null and
 * ignores it.
 */
package com.dalronor.mobiclock.api.asynctask;

import com.dalronor.mobiclock.api.ApiManager;

import retrofit2.Call;

public class GetDataTask extends ApiTask<Void> {

    public GetDataTask(OnTaskCompleted onTaskCompleted) {
        super(onTaskCompleted);
    }

    @Override
    protected Call<?> createCall(Void param) {
        return ApiManager.getApiService().getData();
    }
}
