/*
 * Pushes an employee's invalid_log_count to the server as form fields; a null Employee throws
 * inside createCall, which ApiTask catches, so the listener gets null.
 */
package com.dalronor.mobiclock.api.asynctask;

import com.dalronor.mobiclock.api.ApiManager;
import com.dalronor.mobiclock.models.Employee;

import retrofit2.Call;

public class UpdateEmployeeStatusTask extends ApiTask<Employee> {

    public UpdateEmployeeStatusTask(OnTaskCompleted onTaskCompleted) {
        super(onTaskCompleted);
    }

    @Override
    protected Call<?> createCall(Employee employee) {
        return ApiManager.getApiService().updateEmployeeStatus(employee.employeeId, employee.invalid_log_count);
    }
}
