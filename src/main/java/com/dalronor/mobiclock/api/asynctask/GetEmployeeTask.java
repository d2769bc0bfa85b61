package com.dalronor.mobiclock.api.asynctask;

import com.dalronor.mobiclock.api.ApiManager;
import com.dalronor.mobiclock.global.App;
import com.dalronor.mobiclock.models.Employee;

import retrofit2.Call;

public class GetEmployeeTask extends ApiTask<Employee> {

    public GetEmployeeTask(OnTaskCompleted onTaskCompleted) {
        super(onTaskCompleted);
    }

    /**
     * execute must be given the employee. Without one, the null dereference is caught in ApiTask
     * and the listener gets null.
     */
    @Override
    protected Call<?> createCall(Employee employee) {
        // The device id lets the server answer that the employee is logged in to another device.
        return ApiManager.getApiService().getEmployee(employee.employeeId, App.imei());
    }
}
