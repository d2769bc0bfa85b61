/*
 * Keeps the local employee table in step with incoming employee records while holding local state
 * beside them: a soft-delete flag, an invalid login count and an is_synced flag. insertEmployee
 * merges an incoming record, the list queries select employees by deletion, blocked state or punch
 * sync state, and the update methods change single columns by employeeId. A count at or above
 * Constants.WRONG_ATTEMPT_THRESHOLD marks an employee blocked. getAllBlockedEmployee returns only
 * blocked rows whose is_synced is 0, and markEmployeeSynced takes them out.
 */
package com.dalronor.mobiclock.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dalronor.mobiclock.global.Constants;
import com.dalronor.mobiclock.models.Employee;

import java.util.ArrayList;

public class EmployeeDAO {

    public static final String ID = "id";
    public static final String EMPLOYEE_ID = "employeeId";
    public static final String PIN = "pin";
    public static final String FULL_NAME = "fullname";
    public static final String ENABLED = "enabled";
    public static final String EXPIRE = "expire";
    public static final String MAX_LOGIN = "max_login";
    public static final String API_TOKEN = "api_token";
    public static final String USER_ID = "user_id";
    public static final String CREATED_AT = "created_at";
    public static final String UPDATED_AT = "updated_at";
    public static final String IS_DELETED = "is_deleted";
    public static final String EMPLOYEE_DISABLED_AT = "employee_disabled_at";
    public static final String INVALID_LOG_COUNT = "invalid_log_count";
    public static final String IS_SYNCED = "is_synced";

    /**
     * When isEmployeeExist is false, existingEmployee must be non-null, since its fields are read.
     * The branches differ in which stored count, is_deleted and is_synced survive the write.
     * Example: stored count at the threshold, stored isSync true and an incoming count of 0 take
     * the second branch, which writes count 0 and is_synced 0.
     */
    public static void insertEmployee(Employee employee, boolean isEmployeeExist, Employee existingEmployee) {
        // Writes the incoming record as it is. If it clashes with a stored row on a unique key,
        // REPLACE deletes that row first. Columns not put here, such as is_deleted, is_synced and
        // employee_disabled_at, then take the table's defaults instead of their stored values.
        if (isEmployeeExist) {
            ContentValues cv = new ContentValues();
            cv.put(ID, employee.id);
            cv.put(EMPLOYEE_ID, employee.employeeId);
            cv.put(PIN, employee.pin);
            cv.put(FULL_NAME, employee.fullname);
            cv.put(ENABLED, employee.enabled);
            cv.put(EXPIRE, employee.expire);
            cv.put(MAX_LOGIN, employee.max_login);
            cv.put(API_TOKEN, employee.api_token);
            cv.put(USER_ID, employee.user_id);
            cv.put(INVALID_LOG_COUNT, employee.invalid_log_count);
            cv.put(CREATED_AT, employee.created_at);
            cv.put(UPDATED_AT, employee.updated_at);
            DB.getInstance().getMyDataBase().replace(DB.TABLE_EMPLOYEE, null, cv);
        } else if(existingEmployee.invalid_log_count >= Constants.WRONG_ATTEMPT_THRESHOLD && existingEmployee.isSync && employee.invalid_log_count <= 0) {
            /**
             * The stored employee is blocked and already synced, while the incoming record has no invalid logins:
             * re-insert it with the incoming count and mark it as un-synced.
             */
            DB.getInstance().getMyDataBase().execSQL(
                    "INSERT OR REPLACE INTO " + DB.TABLE_EMPLOYEE +
                            " (" + ID + ", " + EMPLOYEE_ID + ", " + PIN + ", " + FULL_NAME + ", " + ENABLED + ", " + EXPIRE + ", " +
                            MAX_LOGIN + ", " + API_TOKEN + ", " + USER_ID + ", " + CREATED_AT + ", " + UPDATED_AT + ", " + INVALID_LOG_COUNT + ", " + IS_DELETED + ", " + IS_SYNCED + ")" +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
                            "coalesce((SELECT " + IS_DELETED + " FROM " + DB.TABLE_EMPLOYEE + " WHERE " + EMPLOYEE_ID + " = ?), ?), ?)",
                    new String[]{
                            String.valueOf(employee.id),
                            employee.employeeId,
                            employee.pin,
                            employee.fullname,
                            employee.enabled,
                            employee.expire,
                            employee.max_login,
                            employee.api_token,
                            employee.user_id,
                            employee.created_at,
                            employee.updated_at,
                            String.valueOf(employee.invalid_log_count),
                            employee.employeeId,
                            String.valueOf(0), // default is_deleted value
                            String.valueOf(0) // default is_synced value
                    }
            );
        } else {
            // Each coalesce subquery reads the stored row by employeeId before the write. An
            // existing employee therefore keeps its invalid_log_count, is_deleted and is_synced,
            // and only a new employeeId takes the incoming count with 0 and 0. Example: stored
            // count 2 and is_synced 1 with an incoming count of 0 still leaves 2 and 1. The bind
            // array must follow the placeholders, with each employeeId placed before its fallback.
            DB.getInstance().getMyDataBase().execSQL(
                    "INSERT OR REPLACE INTO " + DB.TABLE_EMPLOYEE +
                            " (" + ID + ", " + EMPLOYEE_ID + ", " + PIN + ", " + FULL_NAME + ", " + ENABLED + ", " + EXPIRE + ", " +
                            MAX_LOGIN + ", " + API_TOKEN + ", " + USER_ID + ", " + CREATED_AT + ", " + UPDATED_AT +
                            ", " + INVALID_LOG_COUNT + ", " + IS_DELETED + ", " + IS_SYNCED + ")" +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
                            " coalesce((SELECT " + INVALID_LOG_COUNT + " FROM " + DB.TABLE_EMPLOYEE + " WHERE " + EMPLOYEE_ID + " = ?), ?)," +
                            " coalesce((SELECT " + IS_DELETED + " FROM " + DB.TABLE_EMPLOYEE + " WHERE " + EMPLOYEE_ID + " = ?), ?)," +
                            " coalesce((SELECT " + IS_SYNCED + " FROM " + DB.TABLE_EMPLOYEE + " WHERE " + EMPLOYEE_ID + " = ?), ?)" +
                            ")",
                    new String[]{
                            String.valueOf(employee.id),
                            employee.employeeId,
                            employee.pin,
                            employee.fullname,
                            employee.enabled,
                            employee.expire,
                            employee.max_login,
                            employee.api_token,
                            employee.user_id,
                            employee.created_at,
                            employee.updated_at,
                            employee.employeeId,
                            String.valueOf(employee.invalid_log_count),
                            employee.employeeId,
                            String.valueOf(0),// default is_deleted value
                            employee.employeeId,
                            String.valueOf(0) // default is_synced value
                    }
            );
        }
    }

    /**
     * Lists non-deleted employees, each with its latest punch. The LEFT JOIN keeps employees with
     * no punches, whose joined columns are NULL. With MAX in the select, SQLite takes the bare
     * time_stamp_type from the row holding the maximum peformed_at, so the type and the time
     * describe the same punch. The alias lets getColumnIndex find peformed_at.
     */
    public static ArrayList<Employee> getAllEmployee() {
        ArrayList<Employee> list = new ArrayList<>();
        String query = "SELECT MAX(c.peformed_at) peformed_at, c.time_stamp_type, e.* FROM employee e LEFT JOIN clock_in_out c ON c.employeeId = e.employeeId WHERE is_deleted = ? GROUP BY e.employeeId";
        Cursor cur = DB.getInstance().getMyDataBase().rawQuery(query, new String[]{"0"});
        if (cur.moveToFirst()) {
            do {
                Employee employee = getEmployee(cur);
                employee.lastActionPerformedAt = cur.getString(cur.getColumnIndex(ClockInOutDAO.PEFORMED_AT));
                employee.lastActionType = cur.getInt(cur.getColumnIndex(ClockInOutDAO.TIME_STAMP_TYPE));
                list.add(employee);
            } while (cur.moveToNext());
        }
        cur.close();
        return list;
    }

    /**
     * Selects employees whose blocked state is unsynced: count at or above the threshold and
     * is_synced 0. updateInvalidEmployeeLogCount puts a row here when its is_synced is 0, and
     * markEmployeeSynced removes it.
     */
    public static ArrayList<Employee> getAllBlockedEmployee() {
        ArrayList<Employee> list = new ArrayList<>();
        String query = "SELECT * FROM " + DB.TABLE_EMPLOYEE + " WHERE " + INVALID_LOG_COUNT + " >= ? AND " + IS_SYNCED + " = ?";
        Cursor cur = DB.getInstance().getMyDataBase().rawQuery(query, new String[]{String.valueOf(Constants.WRONG_ATTEMPT_THRESHOLD), "0"});
        if (cur.moveToFirst()) {
            do {
                list.add(getEmployee(cur));
            } while (cur.moveToNext());
        }
        cur.close();
        return list;
    }

    /**
     * Returns null when no row matches. If several rows share the employeeId, the loop keeps the
     * last one the cursor returns.
     */
    public static Employee getEmployeeById(String employeeId) {
        String query = "SELECT * FROM " + DB.TABLE_EMPLOYEE + " WHERE " + EMPLOYEE_ID + " = ? ";
        Cursor cur = DB.getInstance().getMyDataBase().rawQuery(query, new String[]{employeeId});
        Employee employee = null;
        if (cur.moveToFirst()) {
            do {
                employee = getEmployee(cur);
            } while (cur.moveToNext());
        }
        cur.close();
        return employee;
    }

    /**
     * Employees with at least one unsynced punch, whether or not the server rejected it. GROUP BY
     * returns each employee once, however many punches match.
     */
    public static ArrayList<Employee> getAllEmployeeWithPendingSyncData() {
        ArrayList<Employee> list = new ArrayList<>();
        String query = "SELECT e.* FROM " + DB.TABLE_EMPLOYEE + " e " +
                "INNER JOIN " + DB.TABLE_CLOCK_IN_OUT + " c " +
                "ON c." + ClockInOutDAO.EMPLOYEE_ID + " = e." + EMPLOYEE_ID + " " +
                "WHERE c." + ClockInOutDAO.IS_SYNC + " = ? " +
                "GROUP BY e." + EMPLOYEE_ID;
        Cursor cur = DB.getInstance().getMyDataBase().rawQuery(query, new String[]{"0"});
        if (cur.moveToFirst()) {
            do {
                list.add(getEmployee(cur));
            } while (cur.moveToNext());
        }
        cur.close();
        return list;
    }

    /**
     * Narrower than getAllEmployeeWithPendingSyncData: only employees with a punch that is both
     * rejected and unsynced, the rows
     * ClockInOutDAO.getAllPendingSyncServerRejectedClockInOutForEmployee returns for each.
     */
    public static ArrayList<Employee> getAllEmployeeWithPendingSyncServerRejectedData() {
        ArrayList<Employee> list = new ArrayList<>();
        String query = "SELECT e.* FROM " + DB.TABLE_EMPLOYEE + " e " +
                "INNER JOIN " + DB.TABLE_CLOCK_IN_OUT + " c " +
                "ON c." + ClockInOutDAO.EMPLOYEE_ID + " = e." + EMPLOYEE_ID + " " +
                "WHERE c." + ClockInOutDAO.IS_SERVER_REJECTED + " = ? AND c." + ClockInOutDAO.IS_SYNC + " = ? " +
                "GROUP BY e." + EMPLOYEE_ID;
        Cursor cur = DB.getInstance().getMyDataBase().rawQuery(query, new String[]{"1", "0"});
        if (cur.moveToFirst()) {
            do {
                list.add(getEmployee(cur));
            } while (cur.moveToNext());
        }
        cur.close();
        return list;
    }

    /**
     * Soft delete: the row stays, but getAllEmployee filters on is_deleted = 0, and the two
     * coalesce branches of insertEmployee keep the flag on later writes.
     */
    public static void markEmployeeDeleted(String employeeId) {
        DB.getInstance().getMyDataBase().execSQL("UPDATE " + DB.TABLE_EMPLOYEE + " SET " + IS_DELETED + " = ? WHERE " + EMPLOYEE_ID + " = ?", new String[]{"1", employeeId});
    }

    /**
     * Sets the count straight to the threshold rather than adding one, so a single call blocks the
     * employee. is_synced is left as it was.
     */
    public static void updateInvalidEmployeeLogCount(String employeeId) {
        DB.getInstance().getMyDataBase().execSQL("UPDATE " + DB.TABLE_EMPLOYEE + " SET " + INVALID_LOG_COUNT + " = ? WHERE " + EMPLOYEE_ID + " = ?", new String[]{String.valueOf(Constants.WRONG_ATTEMPT_THRESHOLD), employeeId});
    }

    /**
     * Setting is_synced to 1 removes a blocked employee from getAllBlockedEmployee. The coalesce
     * merge branch of insertEmployee keeps that 1, while the blocked-reset branch writes 0.
     */
    public static void markEmployeeSynced(String employeeId) {
        DB.getInstance().getMyDataBase().execSQL("UPDATE " + DB.TABLE_EMPLOYEE + " SET " + IS_SYNCED + " = ? WHERE " + EMPLOYEE_ID + " = ?", new String[]{String.valueOf(1), employeeId});
    }

    /**
     * Stores Constants.NO in enabled, which the model reads back as a string.
     */
    public static void disabledEmployee(String employeeId) {
        DB.getInstance().getMyDataBase().execSQL("UPDATE " + DB.TABLE_EMPLOYEE + " SET " + ENABLED + " = ? WHERE " + EMPLOYEE_ID + " = ?", new String[]{Constants.NO, employeeId});
    }

    /**
     * Reads every employee column by name, so the cursor must include all of them, as the e.*
     * selects do, because getColumnIndex returns -1 for an absent column. Any non-zero is_synced
     * maps to true.
     */
    private static Employee getEmployee(Cursor cur) {
        return new Employee(
                cur.getInt(cur.getColumnIndex(ID)),
                cur.getString(cur.getColumnIndex(EMPLOYEE_ID)),
                cur.getString(cur.getColumnIndex(PIN)),
                cur.getString(cur.getColumnIndex(FULL_NAME)),
                cur.getString(cur.getColumnIndex(ENABLED)),
                cur.getString(cur.getColumnIndex(EXPIRE)),
                cur.getString(cur.getColumnIndex(MAX_LOGIN)),
                cur.getString(cur.getColumnIndex(API_TOKEN)),
                cur.getString(cur.getColumnIndex(USER_ID)),
                cur.getString(cur.getColumnIndex(CREATED_AT)),
                cur.getString(cur.getColumnIndex(UPDATED_AT)),
                cur.getInt(cur.getColumnIndex(IS_DELETED)),
                cur.getString(cur.getColumnIndex(EMPLOYEE_DISABLED_AT)),
                cur.getInt(cur.getColumnIndex(INVALID_LOG_COUNT)),
                cur.getInt(cur.getColumnIndex(IS_SYNCED)) != 0
        );
    }
}
