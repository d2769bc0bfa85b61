package com.dalronor.mobiclock.models.api;

/**
 * Body of the log upload call, used for API failure and crash logs.
 */
public class UploadLogRequest {
    /**
     * Every value goes out as text under these names. Gson leaves out fields that are null.
     */
    public String json_data;
    public String app_id;
    public String build_name;
    public String version_code;
    public String response;
    public String extra_details;
    public String log_type;
}
