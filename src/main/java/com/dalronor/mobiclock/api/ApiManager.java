package com.dalronor.mobiclock.api;

import android.content.Context;

import com.dalronor.mobiclock.global.Constants;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the Retrofit client for the app's API calls. init must run before getApiService.
 */
public class ApiManager {

    /**
     * Null until init runs; a task that calls getApiService before that fails, and ApiTask reports
     * null to its listener.
     */
    private static ApiService apiService;

    public static void init(Context context) {
        // Later calls keep the first client, so init can be called from more than one entry point.
        if (apiService == null)
            apiService = createApiService();
    }

    public static ApiService getApiService() {
        return apiService;
    }

    /**
     * Builds a client on Constants.APIs.BASE_SITE with Gson and Constants.TIMEOUT for connect,
     * read and write.
     */
    static ApiService createApiService() {
        // Constants.TIMEOUT is read as milliseconds and applies to each phase separately.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(Constants.TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(Constants.TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(Constants.TIMEOUT, TimeUnit.MILLISECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(Constants.APIs.BASE_SITE)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
