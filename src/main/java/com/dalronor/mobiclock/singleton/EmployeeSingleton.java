/*
 * Tells one registered listener that employee data has been refreshed. The sync service calls
 * employeeDataRefreshed after its first pass, and nothing happens if no listener is set. init must
 * run before getInstance returns an instance.
 */
package com.dalronor.mobiclock.singleton;

import android.content.Context;

public class EmployeeSingleton {

    private static String TAG = EmployeeSingleton.class.getSimpleName();
    private static EmployeeSingleton instance;
    private Context context;
    private EmployeeCallback employeeCallback;

    private EmployeeSingleton(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null)
            instance = new EmployeeSingleton(context);
    }

    public static EmployeeSingleton getInstance() {
        return instance;
    }


    public void employeeDataRefreshed() {
        if (employeeCallback != null)
            employeeCallback.onEmployeeDataRefreshed();
    }

    public void setEmployeeCallback(EmployeeCallback employeeCallback) {
        // Replaces any earlier listener; null turns notifications off.
        this.employeeCallback = employeeCallback;
    }

    public interface EmployeeCallback {
        void onEmployeeDataRefreshed();
    }
}
