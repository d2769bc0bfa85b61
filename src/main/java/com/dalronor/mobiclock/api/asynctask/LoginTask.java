/*
 * Sends the ApiLoginRequest given as the first argument to execute through ApiManager's client,
 * which ApiManager.init must have built first.
 */
package com.dalronor.mobiclock.api.asynctask;

import com.dalronor.mobiclock.api.ApiManager;
import com.dalronor.mobiclock.models.api.ApiLoginRequest;

import retrofit2.Call;

public class LoginTask extends ApiTask<ApiLoginRequest> {

    public LoginTask(OnTaskCompleted onTaskCompleted) {
        super(onTaskCompleted);
    }

    @Override
    protected Call<?> createCall(ApiLoginRequest request) {
        return ApiManager.getApiService().login(request);
    }
}
