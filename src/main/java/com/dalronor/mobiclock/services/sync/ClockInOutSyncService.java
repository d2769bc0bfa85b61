package com.dalronor.mobiclock.services.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dalronor.mobiclock.api.asynctask.ClockInOutSyncTask;
import com.dalronor.mobiclock.api.asynctask.OnTaskCompleted;
import com.dalronor.mobiclock.database.ClockInOutDAO;
import com.dalronor.mobiclock.database.EmployeeDAO;
import com.dalronor.mobiclock.models.ClockInOut;
import com.dalronor.mobiclock.models.Employee;
import com.dalronor.mobiclock.models.api.ApiClockInOutSyncRequest;
import com.dalronor.mobiclock.models.api.ApiClockInOutSyncResult;
import com.dalronor.mobiclock.singleton.ClockInOutSingleton;
import com.dalronor.mobiclock.singleton.CustomLogManager;

import java.util.ArrayList;

import retrofit2.Response;

/**
 * Service that sends the pending punches of each employee, one employee at a time, marks them
 * synced or server rejected from the answer, and stops itself when no employee is left.
 */
public class ClockInOutSyncService extends Service {

    private static final String TAG = ClockInOutSyncService.class.getSimpleName();
    /**
     * The head element is always the employee in flight; it is removed only after its request
     * completes.
     */
    ArrayList<Employee> employeeArrayList;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        // onCreate runs once per service instance. Calling startService while the service is
        // running does not reload this list, so punches made in the meantime wait for the next
        // start.
        employeeArrayList = EmployeeDAO.getAllEmployeeWithPendingSyncData();
        checkForClockInOutSync();
    }

    /**
     * Sends the head employee's pending punches and recurses from the task callback, so only one
     * request is outstanding at a time.
     */
    private void checkForClockInOutSync() {
        // Each branch below either removes the head element or stops the service, so the recursion
        // always ends.
        if (employeeArrayList.size() > 0) {
            final Employee employee = employeeArrayList.get(0);
            final ArrayList<ClockInOut> clockInOuts = ClockInOutDAO.getAllPendingSyncClockInOutForEmployee(employee.employeeId);
            // An employee whose unsynced rows were all rejected has nothing left to send.
            if (clockInOuts.isEmpty()) {
                employeeArrayList.remove(0);
                checkForClockInOutSync();
                return;
            }

            ApiClockInOutSyncRequest request = new ApiClockInOutSyncRequest();
            request.employeeId = employee.employeeId;
            for (ClockInOut clockInOut : clockInOuts) {
                ApiClockInOutSyncRequest.Punch punch = new ApiClockInOutSyncRequest.Punch();
                punch.action = clockInOut.action.getValue();
                punch.lat_lng = clockInOut.lat_lng;
                punch.time_stamp_type = clockInOut.timeStampType;
                // Truncating division, e.g. a stored "90999" becomes 90.
                punch.performed_at = toSeconds(clockInOut);
                request.clock_in_out.add(punch);
            }

            // The listener runs on the main thread and starts the next employee only from there,
            // so two sync requests never overlap.
            new ClockInOutSyncTask(new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(Response response) {
                    if (response != null) {
                        if (response.code() == 200) {
                            ApiClockInOutSyncResult result = (ApiClockInOutSyncResult) response.body();
                            // The server names the punches it rejected by their time in seconds;
                            // every other punch sent is synced.
                            for (ClockInOut clockInOut : clockInOuts) {
                                long seconds = toSeconds(clockInOut);
                                // seconds is autoboxed to Long, so contains compares by value. Two
                                // punches in the same second share a value, and one rejected entry
                                // matches both.
                                if (result != null && result.rejected != null && result.rejected.contains(seconds)) {
                                    ClockInOutDAO.markClockInOutDataServerRejected(seconds);
                                } else {
                                    ClockInOutDAO.markClockInOutSynced(clockInOut.id);
                                }
                            }
                        } else {
                            CustomLogManager.getInstance().sendAPIFailedLog("Clock In Out Sync Failed: " + employee.employeeId + " ::: ", "Response: " + response.code());
                        }
                    } else {
                        CustomLogManager.getInstance().sendAPIFailedLog("Clock In Out Sync Failed: " + employee.employeeId + " ::: ", "Response NULL");
                    }
                    // Punches of a failed request stay pending for the next start.
                    employeeArrayList.remove(0);
                    checkForClockInOutSync();
                }
            }).execute(request);
        } else {
            // Also reached when no employee had pending punches at start, so listeners refresh
            // either way.
            ClockInOutSingleton.getInstance().employeeClockedInOutSynced();
            stopSelf();
        }
    }

    /**
     * The stored time is milliseconds; the server takes and answers seconds.
     */
    private static long toSeconds(ClockInOut clockInOut) {
        // Throws NumberFormatException for a null or non-numeric stored time, e.g. "90999" ms
        // gives 90 s.
        return Long.parseLong(clockInOut.peformed_at) / 1000;
    }
}
