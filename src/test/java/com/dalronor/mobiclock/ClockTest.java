/*
 * Tests ClockInOutActivity's punches and HomeActivity's GPS handling under Robolectric. Each test
 * uses a freshly copied database and a ClockSingleton that is already running from a fixed time
 * and place. The punch helper opens the punch screen with an employee number and PIN in its
 * intent, taps a card and confirms. recordPunches collects the actions that the screen passes to
 * the ClockInOutSingleton callback. Two tests stop the timer first so the punch takes the
 * wait-for-time path and its timeout.
 */
package com.dalronor.mobiclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.dalronor.mobiclock.database.ClockInOutDAO;
import com.dalronor.mobiclock.database.EmployeeDAO;
import com.dalronor.mobiclock.enums.Actions;
import com.dalronor.mobiclock.enums.TimeStampType;
import com.dalronor.mobiclock.global.Constants;
import com.dalronor.mobiclock.models.ClockInOut;
import com.dalronor.mobiclock.singleton.ClockInOutSingleton;
import com.dalronor.mobiclock.singleton.ClockSingleton;
import com.dalronor.mobiclock.ui.activities.ClockInOutActivity;
import com.dalronor.mobiclock.ui.activities.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Punches on Clock in/out, and the GPS fix on Home that sets the clock.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockTest extends AppTestBase {

    /**
     * The epoch-millisecond start passed to startTimer. Assertions accept stored times down to
     * 5000 ms below it.
     */
    private static final long NOW = 1797000000000L;

    @Before
    public void setUp() throws Exception {
        createDatabase();
        // Punches take their lat_lng from the clock's location, as the "45.5,-73.25" assertion in
        // the first test shows.
        ClockSingleton.getInstance().updateLocation(45.5, -73.25);
        // A running GPS timer gives the clock a valid time. Tests that need the waiting path call
        // stopTimer to undo it.
        ClockSingleton.getInstance().startTimer(NOW, TimeStampType.GPS);
    }

    @Test
    public void clockInAndOutStorePunchesWithTheClocksTimeAndPlace() throws Exception {
        storeEmployee("100001", "1234");
        List<Actions> told = recordPunches();

        // A stored punch finishes the screen. punch builds a fresh activity for each card.
        assertTrue(punch(R.id.card_view_clock_in).get().isFinishing());
        assertTrue(punch(R.id.card_view_clock_out).get().isFinishing());

        // Both rows are still unsynced, so the pending list holds exactly these two, clockIn
        // first.
        ArrayList<ClockInOut> punches = ClockInOutDAO.getAllPendingSyncClockInOut();
        assertEquals(2, punches.size());
        assertEquals(Actions.clockIn, punches.get(0).action);
        assertEquals(Actions.clockOut, punches.get(1).action);
        long performedAt = Long.parseLong(punches.get(0).peformed_at);
        // peformed_at comes back as a numeric string. It must not be later than the clock's
        // current reading and not more than 5000 ms below NOW.
        assertTrue(performedAt >= NOW - 5000 && performedAt <= ClockSingleton.getInstance().getCurrentTime());
        assertEquals("45.5,-73.25", punches.get(0).lat_lng);
        assertEquals(TimeStampType.GPS.getValue(), punches.get(0).timeStampType);
        assertEquals("100001", punches.get(0).employeeId);
        // The callback heard both actions in the order the rows were stored.
        assertEquals(List.of(Actions.clockIn, Actions.clockOut), told);
    }

    @Test
    public void aPassedOrUnreadableMaxLoginShowsExpiredAndStoresNothing() throws Exception {
        // A past date and the unparseable "never" both take the expired branch. Each pass replaces
        // the same employee row through the add branch of insertEmployee.
        for (String maxLogin : new String[]{"2020-01-01 00:00:00", "never"}) {
            EmployeeDAO.insertEmployee(employee("100001", "1234", Constants.YES, maxLogin, 0), true, null);
            ClockInOutActivity clock = punch(R.id.card_view_clock_in).get();

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(clock.getString(R.string.expired), ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
            dialog.findViewById(R.id.btn_confirm).performClick();
            // Confirming the expired dialog closes the screen.
            assertTrue(clock.isFinishing());
        }
        // This is checked after both cases: neither one stored a row.
        assertTrue(ClockInOutDAO.getAllPendingSyncClockInOut().isEmpty());
    }

    @Test
    public void noValidTimeWithinTheTimeoutStoresNothing() throws Exception {
        storeEmployee("100001", "1234");
        // With the timer stopped the clock has no valid time, so the punch shows a waiting dialog
        // instead of storing.
        ClockSingleton.getInstance().stopTimer();

        ClockInOutActivity clock = punch(R.id.card_view_clock_in).get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Advancing the main looper by Constants.TIMEOUT fires the timeout, which finishes the
        // screen with no row written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.TIMEOUT));

        assertTrue(clock.isFinishing());
        assertTrue(ClockInOutDAO.getAllPendingSyncClockInOut().isEmpty());
    }

    @Test
    public void leavingWhileWaitingForTimeStopsTheTimerAndTheTimeout() throws Exception {
        storeEmployee("100001", "1234");
        ClockSingleton.getInstance().stopTimer();
        List<Actions> told = recordPunches();
        // A snapshot of the live threads, so that only timer threads started during this test are
        // checked. java.util.Timer names its threads "Timer-" plus a number.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        // The screen is destroyed while it waits. Idling past TIMEOUT afterwards shows that no
        // punch reaches the callback.
        punch(R.id.card_view_clock_in).destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.TIMEOUT));

        assertTrue(told.isEmpty());
        // Threads end asynchronously, so waitUntil polls until no Timer- thread from this test
        // remains.
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread)));
    }

    @Test
    public void aGpsFixOnHomeSetsTheClockAndAskedForGpsWhenOff() throws Exception {
        // With the timer stopped, the values read back can only come from the simulated fix.
        ClockSingleton.getInstance().stopTimer();
        // The permission is granted before setup, so Home starts with location access already
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LocationManager locationManager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.5);
        fix.setLongitude(-3.25);
        fix.setTime(NOW);
        // simulateLocation delivers the fix to the registered listeners, and idle runs whatever
        // they post to the main looper.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(12.5, ClockSingleton.getInstance().getLatitude(), 0);
        assertEquals(-3.25, ClockSingleton.getInstance().getLongitude(), 0);
        assertEquals(TimeStampType.GPS.getValue(), ClockSingleton.getInstance().getTimeStampType());
        long time = ClockSingleton.getInstance().getCurrentTime();
        // The clock's time must lie between 5000 ms below the fix's time and that time itself.
        assertTrue(time >= NOW - 5000 && time <= NOW);

        // Turning GPS off shows a dialog, and confirming it opens the location settings screen.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // Turning GPS back on dismisses the dialog with no tap.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing());
    }

    /**
     * The punches that Clock in/out passes on to Home's callback.
     */
    private static List<Actions> recordPunches() {
        // Filled by the callback as punches happen. The same list object is returned so the test
        // can read it afterwards.
        List<Actions> told = new ArrayList<>();
        // Replaces any callback already set on the singleton. resetSingletons in tearDown drops it
        // along with the instance.
        ClockInOutSingleton.getInstance().setClockInOutCallback(new ClockInOutSingleton.ClockInOutCallback() {
            @Override
            public void onEmployeeClockInOut(Actions type) {
                told.add(type);
            }

            @Override
            public void onEmployeeClockInOutSynced() {
            }
        });
        return told;
    }

    /**
     * Opens Clock in/out as Home does, taps the card and confirms.
     */
    private static ActivityController<ClockInOutActivity> punch(int card) {
        // Both extras must match the employee that the test stored ("100001", "1234").
        Intent intent = new Intent()
                .putExtra(Constants.valueOf.EMPLOYEE_ID, "100001")
                .putExtra(Constants.valueOf.PIN, "1234");
        ActivityController<ClockInOutActivity> clock = Robolectric.buildActivity(ClockInOutActivity.class, intent).setup();
        // Tapping the card opens a confirm dialog, which is then the latest dialog.
        clock.get().findViewById(card).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        return clock;
    }
}
