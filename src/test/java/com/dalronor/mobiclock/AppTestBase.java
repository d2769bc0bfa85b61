package com.dalronor.mobiclock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalronor.mobiclock.api.ApiManager;
import com.dalronor.mobiclock.api.CrashApiManager;
import com.dalronor.mobiclock.database.ClockInOutDAO;
import com.dalronor.mobiclock.database.DB;
import com.dalronor.mobiclock.database.EmployeeDAO;
import com.dalronor.mobiclock.enums.Actions;
import com.dalronor.mobiclock.enums.TimeStampType;
import com.dalronor.mobiclock.models.ClockInOut;
import com.dalronor.mobiclock.models.Employee;
import com.dalronor.mobiclock.sharedpref.SharedPref;
import com.dalronor.mobiclock.singleton.ApplicationBackgroundManager;
import com.dalronor.mobiclock.singleton.ClockInOutSingleton;
import com.dalronor.mobiclock.singleton.ClockSingleton;
import com.dalronor.mobiclock.singleton.CustomLogManager;
import com.dalronor.mobiclock.singleton.EmployeeSingleton;
import com.dalronor.mobiclock.singleton.LiveTrackingSingleton;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Base of the tests: each test gets MockWebServer on the port that BASE_SITE names and its own set
 * of the app's singletons. The static helpers also serve the start command.
 */
public abstract class AppTestBase {

    protected final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        // The port is fixed because the app's base address names it, so two tests running at once
        // would clash on it.
        server.start(8089);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        resetSingletons();
    }

    /**
     * A 200 answer with a JSON body.
     */
    public static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Lets real time and the main looper's clock pass together, as on a device.
     */
    public static void idleFor(long milliseconds) throws InterruptedException {
        // Sleeping gives real threads wall time; the looper step then runs main-thread callbacks
        // due in the same span. idleFor(20) moves both clocks 20 ms.
        Thread.sleep(milliseconds);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Lets time pass until the condition holds; AsyncTask work runs on real threads.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms wait at least 10 s before failing.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean()) return;
            idleFor(20);
        }
        // One last check, so a condition met in the final round still passes.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    /**
     * Lets the activity run until it starts another activity, which is returned, or until the
     * condition holds. Each permission it asks for is allowed as a user tapping Allow does.
     */
    public static Intent runAllowingPermissions(Activity activity, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            // A permission request arrives as a started activity with this action; it is answered
            // and the loop goes on rather than returning it.
            if (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                answerPermissionRequest(activity, started, PackageManager.PERMISSION_GRANTED);
            } else if (started != null) {
                return started;
            }
            // The started activity is checked first, so one started in the same round is returned
            // even when the condition also holds.
            if (condition.getAsBoolean()) return null;
            idleFor(20);
        }
        throw new AssertionError("nothing started in time");
    }

    /**
     * Answers a permission request with the given result, as the platform does after the user's
     * choice, and returns the first permission it asked for.
     */
    public static String answerPermissionRequest(Activity activity, Intent request, int result) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Only a grant changes the permission; after a denial checks keep reporting it denied.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        // Throws if the request carries no permission names.
        return names[0];
    }

    /**
     * The manifest's launcher activity, created as Android starts it.
     */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher intent; setup() runs create, start and
        // resume as Android does.
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    }

    /**
     * The app's singletons live in static fields, which outlive Robolectric's application between
     * tests: each test's App must build its own.
     */
    public static void resetSingletons() throws Exception {
        // The timer is stopped and the database closed before their fields are dropped, so no
        // timer thread or open file reaches the next test.
        if (ClockSingleton.getInstance() != null) ClockSingleton.getInstance().stopTimer();
        if (DB.getInstance() != null) DB.getInstance().close();
        for (Class<?> type : new Class<?>[]{DB.class, ClockSingleton.class, SharedPref.class, ApplicationBackgroundManager.class,
                LiveTrackingSingleton.class, ClockInOutSingleton.class, EmployeeSingleton.class, CustomLogManager.class}) {
            // Each of these classes must keep a static field named "instance"; renaming one fails
            // here with NoSuchFieldException.
            setStatic(type, "instance", null);
        }
        // Nulling the API services makes the next test's App build them anew.
        setStatic(ApiManager.class, "apiService", null);
        setStatic(CrashApiManager.class, "apiService", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that class itself, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void goOffline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are cleared, so the app sees no network at all.
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    /**
     * The database as SplashActivity makes it: copied from the asset, then opened.
     */
    public static void createDatabase() throws Exception {
        DB.getInstance().createDataBase();
        DB.getInstance().openDB();
    }

    public static Employee employee(String employeeId, String pin, String enabled, String maxLogin, int invalidLogCount) {
        return new Employee(7, employeeId, pin, "Employee " + employeeId, enabled, "no", maxLogin,
                "token", "1", "2026-01-01 00:00:00", "2026-01-01 00:00:00", invalidLogCount);
    }

    public static int addPunch(String employeeId, String performedAt) {
        // The returned value is used as the punch's id, as markClockInOutSynced takes it.
        return ClockInOutDAO.insertClockInOut(new ClockInOut(Actions.clockIn.getValue(), performedAt, "1.5,2.5", false, employeeId, TimeStampType.GPS.getValue()));
    }

    public static Employee storeEmployee(String employeeId, String pin) {
        Employee employee = employee(employeeId, pin, "yes", "2099-12-31 23:59:59", 0);
        // true adds it as new, which resets the deleted and sync flags.
        EmployeeDAO.insertEmployee(employee, true, null);
        return employee;
    }
}
