package com.dalronor.mobiclock.models.api;

/**
 * Body of the login call made when an employee is added to this device.
 */
public class ApiLoginRequest {
    /**
     * Gson sends these field names as the JSON keys, so renaming a field changes the request.
     */
    public String employeeId;
    public String pin;
    public String device_id;
    public String device;
    public String product;
    public String model;
    public String version;
}
