/*
 * Uploads diagnostic logs to the server through UploadLogTask. Both API-failure and crash reports
 * are built as an UploadLogRequest with the same fixed app id, build name and version code, and
 * are sent without looking at the result. Crash reports come from .stacktrace files in
 * App.crashSDPath.
 */
package com.dalronor.mobiclock.singleton;

import android.content.Context;

import com.dalronor.mobiclock.api.asynctask.OnTaskCompleted;
import com.dalronor.mobiclock.api.asynctask.UploadLogTask;
import com.dalronor.mobiclock.global.App;
import com.dalronor.mobiclock.models.api.UploadLogRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import retrofit2.Response;

public class CustomLogManager {

    private static String TAG = CustomLogManager.class.getSimpleName();
    private static CustomLogManager instance;
    private Context context;

    private CustomLogManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null)
            instance = new CustomLogManager(context);
    }

    public static CustomLogManager getInstance() {
        return instance;
    }

    /**
     * Marked as "request_json"; jsonData carries the caller's description and response the status
     * text.
     */
    public void sendAPIFailedLog(String jsonData, String response) {
        UploadLogRequest request = new UploadLogRequest();
        request.json_data = jsonData;
        request.app_id = "com.dalronor.mobiclock";
        request.build_name = "1.4.2";
        request.version_code = String.valueOf(1118);
        request.response = response;
        request.extra_details ="";
        request.log_type = "request_json";
        callUploadLog(request);
    }

    public void sendCrashLog(String jsonData) {
        // Marked as "debug_log", with an empty response field.
        UploadLogRequest request = new UploadLogRequest();
        request.json_data = jsonData;
        request.app_id = "com.dalronor.mobiclock";
        request.build_name = "1.4.2";
        request.version_code = String.valueOf(1118);
        request.response = "";
        request.extra_details ="";
        request.log_type = "debug_log";
        callUploadLog(request);
    }

    private void callUploadLog(UploadLogRequest request) {
        // The empty callback means a failed upload is neither retried nor reported.
        new UploadLogTask(new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(Response response) {
            }
        }).execute(request);
    }

    public void checkForCrashLogsAndSendIt() {
        File crashFolder = new File(App.crashSDPath);
        // listFiles returns null when the folder is missing or is not a directory, and then
        // nothing is sent.
        File[] fileList = crashFolder.listFiles();
        if (fileList != null) {
            for (File f : fileList) {
                // Connectivity is checked per file. The break sends at most one .stacktrace per
                // call, and the file is deleted right after the upload task starts, without
                // waiting for its result.
                if (f.isFile() && f.getPath().endsWith(".stacktrace") && App.isOnline()) {
                    sendCrashLog(readFile(f));
                    f.delete();
                    break;
                }
            }
        }
    }

    private String readFile(File file){
        // Appends '\n' after every line. On an IOException it returns the text read so far, which
        // may be empty.
        StringBuilder content = new StringBuilder();
        try{
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null){
                content.append(line);
                content.append('\n');
            }
            reader.close();
        } catch (IOException ignored) {

        }
        return content.toString();
    }
}
