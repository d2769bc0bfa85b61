/*
 * Registers itself in init as the callback of four singletons and clears all four in onDestroy, so
 * employee sync, punch, punch sync and location events reach this screen only while it exists.
 * Every such event rereads the employee list from the database rather than editing it in place.
 * Employee sync starts at creation and on each return to the foreground; punch sync starts on each
 * punch and on the foreground return, but only while online. GPS fixes go from onLocationChanged
 * to LiveTrackingSingleton, and its onLocationUpdated callback feeds the position and fix time to
 * ClockSingleton.
 */
package com.dalronor.mobiclock.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.dalronor.mobiclock.R;
import com.dalronor.mobiclock.database.EmployeeDAO;
import com.dalronor.mobiclock.dialogs.ConfirmationDeleteEmployeeDialog;
import com.dalronor.mobiclock.dialogs.EmployeeDisabledDialog;
import com.dalronor.mobiclock.dialogs.GPSDisabledDialog;
import com.dalronor.mobiclock.enums.Actions;
import com.dalronor.mobiclock.enums.TimeStampType;
import com.dalronor.mobiclock.global.App;
import com.dalronor.mobiclock.global.Constants;
import com.dalronor.mobiclock.interfaces.ConfirmationListerner;
import com.dalronor.mobiclock.models.Employee;
import com.dalronor.mobiclock.services.sync.ClockInOutSyncService;
import com.dalronor.mobiclock.services.sync.EmployeeSyncService;
import com.dalronor.mobiclock.singleton.ApplicationBackgroundManager;
import com.dalronor.mobiclock.singleton.ClockInOutSingleton;
import com.dalronor.mobiclock.singleton.ClockSingleton;
import com.dalronor.mobiclock.singleton.CustomLogManager;
import com.dalronor.mobiclock.singleton.EmployeeSingleton;
import com.dalronor.mobiclock.singleton.LiveTrackingSingleton;
import com.dalronor.mobiclock.utils.CommonMethods;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the employees of this device. A tap asks for the PIN and opens ClockInOutActivity, a long
 * press deletes. It starts the syncs and the GPS updates that feed the app's clock.
 */
public class HomeActivity extends AppCompatActivity implements EmployeeSingleton.EmployeeCallback,
        ClockInOutSingleton.ClockInOutCallback, LiveTrackingSingleton.LiveTrackingCallback,
        ApplicationBackgroundManager.ApplicationBackgroundManagerCallback, LocationListener {

    private final String TAG = HomeActivity.class.getSimpleName();

    //Layouts
    private CardView cardViewAddEmployee;
    private GridView gridViewEmployees;
    private TextView txtNoEmployees;

    //Variables
    private ArrayList<Employee> employees = new ArrayList<>();
    /**
     * The adapter reads the employees field on each call, so swapping the list in loadEmployees
     * and notifying is enough to redraw the grid.
     */
    private EmployeeAdapter employeeAdapter;
    /**
     * Kept so onDestroy can remove this listener; it is set in startLocationUpdates, which init
     * runs from onCreate.
     */
    private LocationManager locationManager;
    /**
     * One instance for the activity's life, so onProviderEnabled closes the same dialog that
     * showGPSDisabledDialog opened.
     */
    private GPSDisabledDialog gpsDisabledDialog;

    /**
     * Wrong PINs in a row per employee number; the right PIN clears the count.
     */
    private HashMap<String, Integer> wrongPinAttempts = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // setContentView must come first, because init looks up the grid and text views by id.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops GPS updates to this listener so the system no longer calls a destroyed activity.
        locationManager.removeUpdates(this);
        // Each callback set in init is cleared here with null, one for one.
        EmployeeSingleton.getInstance().setEmployeeCallback(null);
        ClockInOutSingleton.getInstance().setClockInOutCallback(null);
        LiveTrackingSingleton.getInstance().setLiveTrackingCallback(null);
        ApplicationBackgroundManager.getInstance().setApplicationBackgroundManagerCallback(null);
    }

    private void init() {

        // The callbacks are registered before any sync or location update starts, so events from
        // those find this activity as listener.
        EmployeeSingleton.getInstance().setEmployeeCallback(this);
        ClockInOutSingleton.getInstance().setClockInOutCallback(this);
        LiveTrackingSingleton.getInstance().setLiveTrackingCallback(this);
        ApplicationBackgroundManager.getInstance().setApplicationBackgroundManagerCallback(this);

        // Built before initViews and startLocationUpdates, which can already need it.
        gpsDisabledDialog = new GPSDisabledDialog(this);

        initViews();

        startEmployeeSync();

        CustomLogManager.getInstance().checkForCrashLogsAndSendIt();

        startLocationUpdates();
    }

    private void initViews() {

        cardViewAddEmployee = findViewById(R.id.card_view_add_employee);
        gridViewEmployees = findViewById(R.id.grid_view_employees);
        txtNoEmployees = findViewById(R.id.txt_no_employees);

        setViews();
    }

    private void setViews() {

        employeeAdapter = new EmployeeAdapter();
        // The adapter is attached before loadEmployees, so its notifyDataSetChanged redraws a grid
        // that is already bound.
        gridViewEmployees.setAdapter(employeeAdapter);

        loadEmployees();

        initViewsEventListeners();
    }

    private void initViewsEventListeners() {

        cardViewAddEmployee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add screen's answer comes back in onActivityResult under this request code.
                startActivityForResult(new Intent(HomeActivity.this, AddEmployeeActivity.class),
                        Constants.RequestCode.REQUEST_CODE_ADD_EMPLOYEE);
            }
        });

        gridViewEmployees.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the current employees list, the same list getCount and getView
                // read.
                onEmployeeSelected(employees.get(position));
            }
        });

        gridViewEmployees.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDeleteEmployee(employees.get(position));
                // Returning true consumes the long press so the plain item click does not also
                // fire.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only on RESULT_OK with the EMPLOYEE_ADDED extra set to true; a cancelled screen,
        // null data or a missing extra leaves the grid as it is.
        if (requestCode == Constants.RequestCode.REQUEST_CODE_ADD_EMPLOYEE && resultCode == Activity.RESULT_OK
                && data != null && data.getBooleanExtra(Constants.valueOf.EMPLOYEE_ADDED, false)) {
            loadEmployees();
        }
    }

    private void loadEmployees() {
        // Replaces the list object with a fresh read from the database instead of changing it.
        employees = EmployeeDAO.getAllEmployee();
        employeeAdapter.notifyDataSetChanged();
        // The no employees text shows only for an empty list.
        txtNoEmployees.setVisibility(employees.isEmpty() ? View.VISIBLE : View.GONE);
    }

    //region Clock in or out

    private void onEmployeeSelected(Employee employee) {
        // A server-disabled employee is refused before any PIN is asked; the dialog gets false
        // here and true for the wrong PIN block below.
        if (Constants.NO.equals(employee.enabled)) {
            new EmployeeDisabledDialog(this, false).showDialog(null);
        } else if (employee.invalid_log_count >= Constants.WRONG_ATTEMPT_THRESHOLD) {
            new EmployeeDisabledDialog(this, true).showDialog(null);
        } else {
            askForPin(employee);
        }
    }

    private void askForPin(final Employee employee) {
        final EditText editTextPin = new EditText(this);
        // Number input that masks the digits as they are typed.
        editTextPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        new AlertDialog.Builder(this)
                .setTitle(employee.fullname)
                .setMessage(R.string.enter_pin)
                .setView(editTextPin)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read only when OK is pressed; Cancel closes the dialog without touching
                        // the attempt count.
                        checkPin(employee, editTextPin.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The right PIN opens the clock. The WRONG_ATTEMPT_THRESHOLD-th wrong PIN in a row blocks the
     * employee; EmployeeSyncService later pushes the block to the server.
     */
    private void checkPin(Employee employee, String pin) {
        // Compares with the PIN in the Employee read from the database; no server call is made.
        if (pin.equals(employee.pin)) {
            wrongPinAttempts.remove(employee.employeeId);

            Intent intent = new Intent(this, ClockInOutActivity.class);
            intent.putExtra(Constants.valueOf.EMPLOYEE_ID, employee.employeeId);
            intent.putExtra(Constants.valueOf.PIN, pin);
            startActivity(intent);
        } else {
            // The first miss gives 1 and each later miss adds 1; with a threshold of 3 the misses
            // go 1, 2, and the third takes the block branch.
            Integer attempts = wrongPinAttempts.get(employee.employeeId);
            attempts = attempts == null ? 1 : attempts + 1;

            if (attempts >= Constants.WRONG_ATTEMPT_THRESHOLD) {
                // The in-memory streak is dropped once the block is written to the database, and
                // loadEmployees rereads the employee so a later tap is judged on the stored count.
                wrongPinAttempts.remove(employee.employeeId);
                EmployeeDAO.updateInvalidEmployeeLogCount(employee.employeeId);
                loadEmployees();
                new EmployeeDisabledDialog(this, true).showDialog(null);
            } else {
                // Below the threshold only the count and a toast change; the PIN dialog is not
                // reopened, so the user taps the employee again.
                wrongPinAttempts.put(employee.employeeId, attempts);
                Toast.makeText(this, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //endregion

    private void confirmDeleteEmployee(final Employee employee) {
        new ConfirmationDeleteEmployeeDialog(this).showDialog(new ConfirmationListerner() {
            @Override
            public void onConfirm() {
                EmployeeDAO.markEmployeeDeleted(employee.employeeId);
                loadEmployees();
            }

            // Nothing changes on cancel; the employee stays marked as before.
            @Override
            public void onCancel() {

            }
        });
    }

    //region Sync

    private void startEmployeeSync() {
        // Starts with no network check, unlike the punch sync below.
        startService(new Intent(this, EmployeeSyncService.class));
    }

    private void startClockInOutSync() {
        // Offline, nothing starts; the punches stay pending until the next punch or foreground
        // return.
        if (App.isOnline()) {
            // ClockInOutSyncService does its work in onCreate, so a start while it is still
            // running adds no second pass.
            startService(new Intent(this, ClockInOutSyncService.class));
        }
    }

    @Override
    public void onEmployeeDataRefreshed() {
        // The grid is reread from the database after an employee sync.
        loadEmployees();
    }

    @Override
    public void onEmployeeClockInOut(Actions type) {
        // The grid shows the new last punch, and the punch is sent at once when online.
        loadEmployees();
        startClockInOutSync();
    }

    @Override
    public void onEmployeeClockInOutSynced() {
        // Called after ClockInOutSyncService empties its queue, where it calls
        // employeeClockedInOutSynced.
        loadEmployees();
    }

    @Override
    public void onAppWentToForeground() {
        // Returning to the foreground retries both syncs, which is how punches left pending
        // offline get sent.
        startEmployeeSync();
        startClockInOutSync();
    }

    @Override
    public void onAppWentToBackground() {
    }

    //endregion

    //region Location

    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The location permission is asked for at Splash; without it the clock keeps network time.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for a GPS fix every 1000 ms with no minimum distance, delivered to
            // onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }

        // Checked even without the permission, so the dialog can still prompt to turn GPS on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGPSDisabledDialog();
        }
    }

    private void showGPSDisabledDialog() {
        gpsDisabledDialog.showDialog(new ConfirmationListerner() {
            @Override
            public void onConfirm() {
                // Opens the system location settings screen.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is not applied here; ClockSingleton is fed from onLocationUpdated, the
        // LiveTrackingSingleton callback.
        LiveTrackingSingleton.getInstance().updateLiveLocation(location);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Only the GPS provider matters; changes to other providers are ignored.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            gpsDisabledDialog.closeDialog();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            showGPSDisabledDialog();
        }
    }

    @Override
    public void onLocationUpdated(Location location) {
        ClockSingleton.getInstance().updateLocation(location.getLatitude(), location.getLongitude());
        // location.getTime is the fix's UTC time in milliseconds, so the clock runs on GPS time
        // tagged as TimeStampType.GPS.
        ClockSingleton.getInstance().startTimer(location.getTime(), TimeStampType.GPS);
    }

    //endregion

    private class EmployeeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return employees.size();
        }

        @Override
        public Object getItem(int position) {
            return employees.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates only for new rows.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_employee, parent, false);
            }
            Employee employee = employees.get(position);
            ((TextView) convertView.findViewById(R.id.txt_employee_name)).setText(employee.fullname);
            ((TextView) convertView.findViewById(R.id.txt_last_punch)).setText(getLastPunchText(employee));
            return convertView;
        }

        private String getLastPunchText(Employee employee) {
            // An employee with no punch yet has a null lastActionPerformedAt.
            if (employee.lastActionPerformedAt == null) {
                return getString(R.string.no_punch_yet);
            }
            // Stored as milliseconds in text; parseLong throws on anything that is not a whole
            // number.
            long performedAt = Long.parseLong(employee.lastActionPerformedAt);
            // Joins the weekday and date, the twelve-hour time and the AM or PM marker with
            // spaces, all in the US locale.
            return getString(R.string.last_punch, CommonMethods.getDateFromMilliseconds(performedAt) + " "
                    + CommonMethods.getTimeFromMillisecond(performedAt) + " "
                    + CommonMethods.getMeridiemTimeFromMillisecond(performedAt));
        }
    }
}
