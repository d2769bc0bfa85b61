/*
 * Syncs locally stored employees with the server and then stops itself. onCreate runs only when
 * the device is online: it loads every employee from EmployeeDAO and works through the list one at
 * a time. For each employee a GetEmployeeTask fetches fresh data, and its callback starts the next
 * one, so only one request is in flight. When that list is empty, the EmployeeSingleton listener
 * is notified, the blocked employees are loaded into the same field, and each one is sent through
 * UpdateEmployeeStatusTask the same way. stopSelf ends the run. On Android O and later the service
 * runs in the foreground; below O a flag in SharedPref decides whether removing the task restarts
 * it.
 */
package com.dalronor.mobiclock.services.sync;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalronor.mobiclock.R;
import com.dalronor.mobiclock.api.asynctask.GetEmployeeTask;
import com.dalronor.mobiclock.api.asynctask.OnTaskCompleted;
import com.dalronor.mobiclock.api.asynctask.UpdateEmployeeStatusTask;
import com.dalronor.mobiclock.database.DB;
import com.dalronor.mobiclock.database.EmployeeDAO;
import com.dalronor.mobiclock.global.App;
import com.dalronor.mobiclock.global.Constants;
import com.dalronor.mobiclock.models.Employee;
import com.dalronor.mobiclock.models.api.ApiLoginResult;
import com.dalronor.mobiclock.sharedpref.SharedPref;
import com.dalronor.mobiclock.singleton.CustomLogManager;
import com.dalronor.mobiclock.singleton.EmployeeSingleton;

import java.util.ArrayList;

import retrofit2.Response;

public class EmployeeSyncService extends Service {

    private static final String TAG = EmployeeSyncService.class.getSimpleName();
    private static final int NOTIF_ID = 2; // Can't be 0
    /**
     * Work queue shared by both sync phases. Each finished step removes index 0 and recurses, so
     * the size is the number of employees still pending. The blocked phase replaces the whole list
     * once the first phase has emptied it.
     */
    ArrayList<Employee> employeeArrayList;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate has already started the sync before this runs, so the foreground notification
        // comes after the first request has begun. START_STICKY asks the system to recreate the
        // service if it is killed.
        super.onStartCommand(intent, flags, startId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only below O: unless the app set the stopped-by-us flag, a one-shot PendingIntent
        // restarts this service about 1000 ms later on the elapsed-realtime clock, which does not
        // wake the device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!SharedPref.getInstance().getServiceStoppedByUs()) {
                Intent restartService = new Intent(getApplicationContext(),
                        this.getClass());
                restartService.setPackage(getPackageName());
                PendingIntent restartServicePI = PendingIntent.getService(
                        getApplicationContext(), 1, restartService,
                        PendingIntent.FLAG_ONE_SHOT);

                //Restart the service once it has been killed
                AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                alarmService.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 1000, restartServicePI);
            } else {
                // Consumes the flag, so it suppresses only this one restart; a later task removal
                // schedules a restart again.
                SharedPref.getInstance().setServiceStoppedByUs(false);
            }
        }
        super.onTaskRemoved(rootIntent);
    }

    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.dalronor.mobiclock.employees";
        String channelName = "Employees";
        // IMPORTANCE_NONE keeps the channel silent. A foreground service needs a channel on O and
        // later, which is why this method is called only on those versions.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            // Each setContentTitle call replaces the one before, so the title shown is the syncing
            // string.
            notificationBuilder.setContentTitle(getString(R.string.app_name))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentTitle(getResources().getString(R.string.syncing))
                    .setCategory(Notification.CATEGORY_SERVICE);

            notification = notificationBuilder.build();
        } else {
            // This builder takes no channel id; the JELLY_BEAN check chooses build() over the
            // older getNotification().
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setOngoing(true).setSmallIcon(R.drawable.ic_notification)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_notification))
                    .setContentTitle(getString(R.string.app_name))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentText(getResources().getString(R.string.location_tracking));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = notificationBuilder.build();
            } else {
                notification = notificationBuilder.getNotification();
            }
        }
        // Binds the notification under NOTIF_ID to this service's foreground state.
        startForeground(NOTIF_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only through start requests.
        return null;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        // Sync starts only when online; if it is offline, or loading the list or starting the
        // first request throws, the service stops at once. openDB below still runs on every path.
        if (App.isOnline()) {
            try {
                employeeArrayList = EmployeeDAO.getAllEmployee();
                checkForEmployeeSync();
            } catch (Exception ex) {
                Log.d(TAG, "network provider does not exist, " + ex.getMessage());
                stopSelf();
            }
        } else {
            stopSelf();
        }

        DB.getInstance().openDB();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }

    public class MyBinder extends Binder {
        /**
         * Gives a bound client direct access to this service instance.
         */
        public EmployeeSyncService getService() {
            return EmployeeSyncService.this;
        }
    }

    /**
     * Recursive walk over employeeArrayList. An unsynced employee whose invalid_log_count has
     * reached Constants.WRONG_ATTEMPT_THRESHOLD is dropped without a request. Example: with three
     * entries where the first is over the threshold and unsynced, it is removed and the call
     * repeats on the remaining two, right away and without waiting.
     */
    private void checkForEmployeeSync() {
        if (employeeArrayList.size() > 0) {
            Employee employee = employeeArrayList.get(0);
            if (employee.invalid_log_count >= Constants.WRONG_ATTEMPT_THRESHOLD && !employee.isSync) {
                employeeArrayList.remove(0);
                checkForEmployeeSync();
            } else {
                new GetEmployeeTask(new OnTaskCompleted() {
                    @Override
                    public void onTaskCompleted(Response response) {
                        // A null or non-200 response is reported to CustomLogManager with the
                        // employee id. A 200 response with data either marks the employee deleted
                        // (when the status says the employee is logged in on another device) or
                        // stores it, passing along the local record.
                        if (response != null) {
                            if (response.code() == 200) {
                                ApiLoginResult apiLoginResult = (ApiLoginResult) response.body();
                                if (apiLoginResult != null && apiLoginResult.data != null) {
                                    if (apiLoginResult.status != null && apiLoginResult.status.equalsIgnoreCase("employee is logged in to another device")) {
                                        EmployeeDAO.markEmployeeDeleted(apiLoginResult.data.employeeId);
                                    } else {
                                        EmployeeDAO.insertEmployee(apiLoginResult.data, false, employee);
                                    }
                                }
                                Log.e(TAG, "----- --- checkForEmployeeSync ----- ");
                            } else {
                                CustomLogManager.getInstance().sendAPIFailedLog("Get Employee Failed: " + employee.employeeId + " ::: ", "Response: " + response.code());
                            }
                        } else {
                            CustomLogManager.getInstance().sendAPIFailedLog("Get Employee Failed: " + employee.employeeId + " ::: ", "Response NULL");
                        }
                        // Every outcome removes the head and continues, so one failed request
                        // never stalls the walk.
                        employeeArrayList.remove(0);
                        checkForEmployeeSync();
                    }
                }).execute(employee);
            }
        } else {
            // Listeners are told the data is refreshed before the blocked-employee phase begins.
            EmployeeSingleton.getInstance().employeeDataRefreshed();
            checkForBlockedEmployeeSync();
        }
    }

    private void checkForBlockedEmployeeSync() {
        // Reassigns the shared list, which is empty at this point, to the blocked employees.
        employeeArrayList = EmployeeDAO.getAllBlockedEmployee();
        checkAndSyncBlockedEmployees();
    }

    /**
     * Sends each blocked employee's status in turn. An employee is marked synced only when the
     * response is 200 with data, using the employee id from that response. When the list is empty
     * the service stops itself.
     */
    private void checkAndSyncBlockedEmployees() {
        if (employeeArrayList.size() > 0) {
            Employee employee = employeeArrayList.get(0);
            new UpdateEmployeeStatusTask(new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(Response response) {
                    if (response != null) {
                        if (response.code() == 200) {
                            ApiLoginResult apiLoginResult = (ApiLoginResult) response.body();
                            if (apiLoginResult != null && apiLoginResult.data != null) {
                                EmployeeDAO.markEmployeeSynced(apiLoginResult.data.employeeId);
                                Log.e(TAG, "----- checkForEmployeeSync ----- ");
                            }
                        } else {
                            CustomLogManager.getInstance().sendAPIFailedLog("Get Employee Failed: " + employee.employeeId + " ::: ", "Response: " + response.code());
                        }
                    } else {
                        CustomLogManager.getInstance().sendAPIFailedLog("Get Employee Failed: " + employee.employeeId + " ::: ", "Response NULL");
                    }
                    // As in the first phase, success and failure both advance the queue.
                    employeeArrayList.remove(0);
                    checkAndSyncBlockedEmployees();
                }
            }).execute(employee);
        } else {
            stopSelf();
        }
    }
}
