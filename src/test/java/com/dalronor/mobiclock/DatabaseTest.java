/*
 * Checks the database layer directly, without activities. An old version-1 file is upgraded in
 * place, and EmployeeDAO.insertEmployee merges local state according to its add flag and the
 * stored row. The pending-sync and server-rejected queries must pick out the right punches and
 * employees. Each test calls createDatabase itself, because the first test must write its old file
 * before the copy-and-open runs.
 */
package com.dalronor.mobiclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.dalronor.mobiclock.database.ClockInOutDAO;
import com.dalronor.mobiclock.database.DB;
import com.dalronor.mobiclock.database.EmployeeDAO;
import com.dalronor.mobiclock.models.ClockInOut;
import com.dalronor.mobiclock.models.Employee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The database rules the jobs rest on: the upgrade, the employee insert's branches and the sync
 * filters.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest extends AppTestBase {

    @Test
    public void anOlderDatabaseGetsTheMissingColumnsAndKeepsItsRows() throws Exception {
        // The old file uses the name the app opens, so createDatabase finds it. The assertions
        // below show that its rows survive.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("mobiclockdb.sqlite"), null);
        // These tables lack invalid_log_count and timeStampType, the two columns the assertions
        // read back as 0 after the upgrade.
        old.execSQL("CREATE TABLE employee (id INTEGER, employeeId TEXT UNIQUE, pin TEXT, fullname TEXT, enabled TEXT, expire TEXT, max_login TEXT,"
                + " api_token TEXT, user_id TEXT, created_at TEXT, updated_at TEXT, is_deleted INTEGER DEFAULT 0, employee_disabled_at TEXT)");
        old.execSQL("CREATE TABLE clock_in_out (id INTEGER PRIMARY KEY AUTOINCREMENT, employeeId TEXT, action INTEGER, peformed_at INTEGER,"
                + " lat_lng TEXT, is_sync INTEGER DEFAULT 0, failed_sync_count INTEGER DEFAULT 0, is_server_rejected INTEGER DEFAULT 0)");
        old.execSQL("INSERT INTO employee (id, employeeId, pin, fullname) VALUES (1, '100001', '1234', 'Kept')");
        old.execSQL("INSERT INTO clock_in_out (employeeId, action, peformed_at, lat_lng) VALUES ('100001', 1, 1700000000000, '1,2')");
        // Version 1 makes the open run its upgrade steps, which end at version 3.
        old.setVersion(1);
        old.close();

        createDatabase();

        assertEquals(3, DB.getInstance().getMyDataBase().getVersion());
        Employee employee = EmployeeDAO.getEmployeeById("100001");
        assertEquals("Kept", employee.fullname);
        // The added columns give existing rows 0.
        assertEquals(0, employee.invalid_log_count);
        ClockInOut punch = ClockInOutDAO.getAllPendingSyncClockInOut().get(0);
        // The stored integer comes back as its decimal string.
        assertEquals("1700000000000", punch.peformed_at);
        assertEquals(0, punch.timeStampType);
    }

    @Test
    public void insertEmployeeKeepsOrResetsLocalStateByBranch() throws Exception {
        createDatabase();
        // Stored through the add branch with count 3, then flagged deleted and synced, so the
        // refresh below can be shown to keep each of these.
        EmployeeDAO.insertEmployee(employee("100001", "1234", "yes", "2099-12-31 23:59:59", 3), true, null);
        EmployeeDAO.markEmployeeDeleted("100001");
        EmployeeDAO.markEmployeeSynced("100001");

        // A refresh keeps the stored count, deleted flag and sync flag.
        Employee refreshed = employee("100001", "4321", "yes", "2099-12-31 23:59:59", 0);
        refreshed.fullname = "New name";
        // With add false and the stored row passed in, fullname and pin come from the incoming
        // employee. The count 3 (incoming 0), is_deleted 1 and isSync true come from the stored
        // row.
        EmployeeDAO.insertEmployee(refreshed, false, EmployeeDAO.getEmployeeById("100001"));
        Employee stored = EmployeeDAO.getEmployeeById("100001");
        assertEquals("New name", stored.fullname);
        assertEquals("4321", stored.pin);
        assertEquals(3, stored.invalid_log_count);
        assertEquals(1, stored.is_deleted);
        assertTrue(stored.isSync);

        // Adding it again starts clean.
        storeEmployee("100001", "1234");
        stored = EmployeeDAO.getEmployeeById("100001");
        assertEquals(0, stored.is_deleted);
        assertFalse(stored.isSync);

        // A block not yet pushed survives a refresh; a pushed block that the server cleared is cleared.
        EmployeeDAO.updateInvalidEmployeeLogCount("100001");
        // The row is not yet synced, so the refresh keeps the stored 5 over the incoming 0.
        EmployeeDAO.insertEmployee(refreshed, false, EmployeeDAO.getEmployeeById("100001"));
        assertEquals(5, EmployeeDAO.getEmployeeById("100001").invalid_log_count);
        // Once the row is marked synced, the same refresh takes the incoming 0 and leaves the row
        // unsynced.
        EmployeeDAO.markEmployeeSynced("100001");
        EmployeeDAO.insertEmployee(refreshed, false, EmployeeDAO.getEmployeeById("100001"));
        stored = EmployeeDAO.getEmployeeById("100001");
        assertEquals(0, stored.invalid_log_count);
        assertFalse(stored.isSync);

        // With no stored row the incoming count is taken.
        EmployeeDAO.insertEmployee(employee("100009", "1111", "yes", "2099-12-31 23:59:59", 2), false, new Employee());
        assertEquals(2, EmployeeDAO.getEmployeeById("100009").invalid_log_count);
    }

    @Test
    public void pendingAndRejectedFiltersAndTheSecondsMatch() throws Exception {
        createDatabase();
        // Three employees and four punches: two for 100001 one second apart, one for 100002, and
        // one for 100003, which is marked synced at once through the id that addPunch returns.
        for (String employeeId : new String[]{"100001", "100002", "100003"}) storeEmployee(employeeId, "1234");
        addPunch("100001", "1700000000123");
        addPunch("100001", "1700000001000");
        addPunch("100002", "1700000005000");
        ClockInOutDAO.markClockInOutSynced(addPunch("100003", "1700000009000"));

        // Rejection matches whole seconds. 1700000000 marks the punch at 1700000000123 ms even
        // though its millisecond part is 123, and 1700000005 marks 100002's punch. 100001's punch
        // at 1700000001000 stays plain pending.
        ClockInOutDAO.markClockInOutDataServerRejected(1700000000L);
        ClockInOutDAO.markClockInOutDataServerRejected(1700000005L);

        // Rejected punches drop out of an employee's pending list and appear in the rejected list.
        assertEquals("1700000001000", ClockInOutDAO.getAllPendingSyncClockInOutForEmployee("100001").get(0).peformed_at);
        assertEquals(1, ClockInOutDAO.getAllPendingSyncClockInOutForEmployee("100001").size());
        assertEquals("1700000000123", ClockInOutDAO.getAllPendingSyncServerRejectedClockInOutForEmployee("100001").get(0).peformed_at);
        // Across all employees only one punch is pending and not rejected: the synced punch and
        // both rejected ones are excluded.
        assertEquals(1, ClockInOutDAO.getAllPendingSyncClockInOut().size());
        // Both employee lists count unsynced rejected punches. 100002, whose only punch is
        // rejected, is in both lists, and 100003, whose punch is synced, is in neither.
        assertEquals(List.of("100001", "100002"), employeeIds(EmployeeDAO.getAllEmployeeWithPendingSyncData()));
        assertEquals(List.of("100001", "100002"), employeeIds(EmployeeDAO.getAllEmployeeWithPendingSyncServerRejectedData()));
    }

    /**
     * Keeps the order the query returned, so the list comparisons also check order.
     */
    private static List<String> employeeIds(ArrayList<Employee> employees) {
        List<String> ids = new ArrayList<>();
        for (Employee employee : employees) ids.add(employee.employeeId);
        return ids;
    }
}
