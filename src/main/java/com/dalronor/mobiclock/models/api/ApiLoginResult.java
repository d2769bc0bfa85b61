package com.dalronor.mobiclock.models.api;

import com.dalronor.mobiclock.models.Employee;

/**
 * Answer of the login, employee refresh and employee status calls.
 */
public class ApiLoginResult {
    public String status;
    public String message;
    /**
     * Filled by Gson from the answer's data object, and null when the answer has none.
     */
    public Employee data;
}
