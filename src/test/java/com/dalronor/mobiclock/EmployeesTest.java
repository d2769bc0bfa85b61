/*
 * Drives the employee screens under Robolectric: AddEmployeeActivity posting to /api/login on the
 * MockWebServer, Home's employee grid with its PIN dialog and wrong-PIN blocking, and deletion by
 * long press. The helpers type into the same views a user would. assertWarning polls the warning
 * text because login answers arrive off the main thread. Each test starts from a freshly copied
 * database.
 */
package com.dalronor.mobiclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalronor.mobiclock.database.EmployeeDAO;
import com.dalronor.mobiclock.global.Constants;
import com.dalronor.mobiclock.models.Employee;
import com.dalronor.mobiclock.ui.activities.AddEmployeeActivity;
import com.dalronor.mobiclock.ui.activities.ClockInOutActivity;
import com.dalronor.mobiclock.ui.activities.HomeActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * Adding employees, the PIN check on Home and deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class EmployeesTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        createDatabase();
    }

    @Test
    public void anAddedEmployeeIsStoredAndListedOnHome() throws Exception {
        Employee answer = employee("100001", "1234", "yes", "2099-12-31 23:59:59", 0);
        // The answer carries the Gson form of an Employee under "data" with status "success".
        server.enqueue(json("{\"status\":\"success\",\"data\":" + new Gson().toJson(answer) + "}"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home.findViewById(R.id.card_view_add_employee).performClick();
        // Home's add tap starts an intent. That same intent builds the add screen, so its result
        // can be fed back to Home against it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        AddEmployeeActivity add = Robolectric.buildActivity(AddEmployeeActivity.class, intent).setup().get();
        // No button is tapped after the PIN: filling the four boxes is what sends the login
        // request.
        enterEmployeeNumber(add, "100001");
        enterPin(add, "1234");
        waitUntil(add::isFinishing);
        // Hands the add screen's result code and intent to Home as an activity result would
        // arrive, which refreshes Home's grid.
        shadowOf(home).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        RecordedRequest request = server.takeRequest();
        assertEquals("/api/login", request.getPath());
        // The JSON body carries employeeId and then pin, adjacent.
        assertTrue(request.getBody().readUtf8().contains("\"employeeId\":\"100001\",\"pin\":\"1234\""));
        GridView grid = home.findViewById(R.id.grid_view_employees);
        assertEquals(1, grid.getAdapter().getCount());
        // The listed employee holds the PIN from the server's answer.
        assertEquals("1234", ((Employee) grid.getAdapter().getItem(0)).pin);
    }

    @Test
    public void addingShowsWhyAnEmployeeIsRefused() throws Exception {
        AddEmployeeActivity add = Robolectric.buildActivity(AddEmployeeActivity.class).setup().get();
        // Five digits is refused with the length message and no request is sent. The six-digit
        // number below passes.
        enterEmployeeNumber(add, "10001");
        assertWarning(add, add.getString(R.string.message_employee_number_length));

        enterEmployeeNumber(add, "100001");
        // Each pair is a server answer and the warning it must produce. Known message texts map to
        // app strings, an unknown message is shown as sent, and a 401 and a dropped connection
        // each get their own string.
        Object[][] answers = {
                {json("{\"message\":\"Employee has exceeded 5 invalid login attemps\"}"), add.getString(R.string.error_user_blocked_multiple_attempt)},
                {json("{\"message\":\"Employee Is Disabled\"}"), add.getString(R.string.login_disabled)},
                {json("{\"message\":\"Invalid PIN\"}"), "Invalid PIN"},
                {new MockResponse().setResponseCode(401), add.getString(R.string.unauthorized)},
                {new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START), add.getString(R.string.internal_server_error)},
        };
        for (Object[] answer : answers) {
            server.enqueue((MockResponse) answer[0]);
            enterPin(add, "1234");
            assertWarning(add, (String) answer[1]);
            // Every refusal clears the PIN boxes, so the next enterPin starts empty.
            assertEquals("", ((EditText) add.findViewById(R.id.edit_text_pin_4)).getText().toString());
        }
        // No refusal stores an employee or closes the screen.
        assertTrue(EmployeeDAO.getAllEmployee().isEmpty());
        assertFalse(add.isFinishing());

        AddEmployeeActivity offline = Robolectric.buildActivity(AddEmployeeActivity.class).setup().get();
        // Going offline after the screen is built makes the number check warn and keeps the PIN
        // boxes hidden.
        goOffline();
        enterEmployeeNumber(offline, "100001");
        assertWarning(offline, offline.getString(R.string.no_internet));
        assertEquals(View.GONE, offline.findViewById(R.id.ll_pin_container).getVisibility());
    }

    @Test
    public void theFifthWrongPinInARowBlocks() throws Exception {
        // Positions 0 and 1 below are used as the enabled 100001 and the disabled 100002.
        storeEmployee("100001", "1234");
        EmployeeDAO.insertEmployee(employee("100002", "2345", Constants.NO, "2099-12-31 23:59:59", 0), true, null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // A disabled employee's tile shows the disabled dialog instead of the PIN prompt.
        tapTile(home, 1);
        assertEquals(home.getString(R.string.employee_disabled_title), dialogTitle());

        // The right PIN starts ClockInOutActivity with the employee number and PIN as extras, the
        // same extras that ClockTest's punch helper supplies.
        pinOnHome(home, 0, "1234");
        Intent clock = shadowOf(home).getNextStartedActivity();
        assertEquals(ClockInOutActivity.class.getName(), clock.getComponent().getClassName());
        assertEquals("100001", clock.getStringExtra(Constants.valueOf.EMPLOYEE_ID));
        assertEquals("1234", clock.getStringExtra(Constants.valueOf.PIN));

        // One fewer than the threshold in wrong PINs only shows a toast each time. The stored
        // count stays 0, as checked after the loop.
        for (int i = 1; i < Constants.WRONG_ATTEMPT_THRESHOLD; i++) {
            pinOnHome(home, 0, "9999");
            assertEquals(home.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, EmployeeDAO.getEmployeeById("100001").invalid_log_count);
        // The next wrong PIN writes the count as the threshold at once and shows the blocked
        // dialog.
        pinOnHome(home, 0, "9999");
        assertEquals(Constants.WRONG_ATTEMPT_THRESHOLD, EmployeeDAO.getEmployeeById("100001").invalid_log_count);
        assertEquals(home.getString(R.string.login_blocked), dialogTitle());

        // Tapping a blocked employee shows the blocked dialog again instead of the AlertDialog PIN
        // prompt, and starts nothing.
        tapTile(home, 0);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(home.getString(R.string.login_blocked), dialogTitle());
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aLongPressDeletesTheEmployee() throws Exception {
        storeEmployee("100001", "1234");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView grid = home.findViewById(R.id.grid_view_employees);

        // Calls the listener directly for position 0, as a long press on the first tile would.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();

        assertEquals(0, grid.getAdapter().getCount());
        // The grid drops the employee, but the row stays with is_deleted set to 1.
        assertEquals(1, EmployeeDAO.getEmployeeById("100001").is_deleted);
    }

    private static void enterEmployeeNumber(AddEmployeeActivity add, String number) {
        ((EditText) add.findViewById(R.id.edit_text_employee_number)).setText(number);
        add.findViewById(R.id.card_view_add_employee).performClick();
    }

    private static void enterPin(AddEmployeeActivity add, String pin) {
        // Puts one character in each box, in order, so the PIN needs at least four characters.
        int[] boxes = {R.id.edit_text_pin_1, R.id.edit_text_pin_2, R.id.edit_text_pin_3, R.id.edit_text_pin_4};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) add.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
        }
    }

    private static void assertWarning(AddEmployeeActivity add, String message) throws Exception {
        TextView text = add.findViewById(R.id.txt_error_message);
        // Answers arrive off the main thread, so the text is polled. The container's visibility is
        // checked only once the text matches.
        waitUntil(() -> message.equals(text.getText().toString()));
        assertEquals(View.VISIBLE, add.findViewById(R.id.card_view_warnings_messages_container).getVisibility());
    }

    private static void tapTile(HomeActivity home, int position) {
        GridView grid = home.findViewById(R.id.grid_view_employees);
        // Passes the position as both the position and the id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private static void pinOnHome(HomeActivity home, int position, String pin) {
        tapTile(home, position);
        // The PIN input is the first EditText found in the prompt's view tree.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the main-looper work that follows the tap, so the toast, the count and any
        // started activity are in place before the caller checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first and returns the first EditText, or null if the tree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Fails unless the latest dialog is still showing, then returns the text of its txt_title.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString();
    }
}
