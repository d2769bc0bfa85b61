/*
 * Declares the server calls that the task classes wrap; each method only builds an unstarted Call,
 * and ApiTask executes it off the main thread. Four calls send or expect JSON through the Gson
 * converter set up in ApiManager, and two send form fields. The login, employee refresh and status
 * calls share one answer type, ApiLoginResult.
 */
package com.dalronor.mobiclock.api;

import com.dalronor.mobiclock.models.api.ApiClockInOutSyncRequest;
import com.dalronor.mobiclock.models.api.ApiClockInOutSyncResult;
import com.dalronor.mobiclock.models.api.ApiGetDataResult;
import com.dalronor.mobiclock.models.api.ApiLoginRequest;
import com.dalronor.mobiclock.models.api.ApiLoginResult;
import com.dalronor.mobiclock.models.api.UploadLogRequest;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The company server's endpoints, relative to Constants.APIs.BASE_SITE.
 */
public interface ApiService {

    @POST("api/login")
    Call<ApiLoginResult> login(@Body ApiLoginRequest request);

    @GET("api/data")
    Call<ApiGetDataResult> getData();

    /**
     * Form encoded, so employeeId and device_id travel as named fields rather than a JSON body.
     */
    @FormUrlEncoded
    @POST("api/employee")
    Call<ApiLoginResult> getEmployee(@Field("employeeId") String employeeId, @Field("device_id") String deviceId);

    @FormUrlEncoded
    @POST("api/employee/status")
    Call<ApiLoginResult> updateEmployeeStatus(@Field("employeeId") String employeeId, @Field("invalid_log_count") int invalidLogCount);

    /**
     * The answer is left unparsed as a raw ResponseBody.
     */
    @POST("api/log")
    Call<ResponseBody> uploadLog(@Body UploadLogRequest request);

    @POST("api/clock-in-out")
    Call<ApiClockInOutSyncResult> syncClockInOut(@Body ApiClockInOutSyncRequest request);
}
