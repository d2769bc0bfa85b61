/*
 * Stores clock punches in the clock_in_out table and reads them back by sync state. Rows are
 * inserted without sync flags, pending or server-rejected rows are listed, and each row is then
 * flagged as synced or rejected, by id or by its performed time. Each query and update goes
 * through DB.getInstance().getMyDataBase(), so DB must be initialised and its database opened
 * before any call.
 */
package com.dalronor.mobiclock.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dalronor.mobiclock.models.ClockInOut;

import java.util.ArrayList;

public class ClockInOutDAO {

    public static final String ID = "id";
    public static final String ACTION = "action";
    public static final String PEFORMED_AT = "peformed_at";
    public static final String LAT_LNG = "lat_lng";
    public static final String EMPLOYEE_ID = "employeeId";
    public static final String IS_SYNC = "is_sync";
    public static final String FAILED_SYNC_COUNT = "failed_sync_count";
    public static final String TIME_STAMP_TYPE = "time_stamp_type";
    public static final String IS_SERVER_REJECTED = "is_server_rejected";

    /**
     * Id, is_sync and is_server_rejected are not put, so SQLite fills them from the table
     * definition. The row id returned by replace is cast to int and is -1 when the write fails.
     */
    public static int insertClockInOut(ClockInOut clockInOut) {
        ContentValues cv = new ContentValues();
        cv.put(EMPLOYEE_ID, clockInOut.employeeId);
        cv.put(ACTION, clockInOut.action.getValue());
        cv.put(PEFORMED_AT, clockInOut.peformed_at);
        cv.put(LAT_LNG, clockInOut.lat_lng);
        cv.put(TIME_STAMP_TYPE, clockInOut.timeStampType);
        return (int) DB.getInstance().getMyDataBase().replace(DB.TABLE_CLOCK_IN_OUT, null, cv);
    }

    /**
     * Lists the punches still to upload: unsynced and not rejected by the server. An empty result
     * gives an empty list, because moveToFirst returns false.
     */
    public static ArrayList<ClockInOut> getAllPendingSyncClockInOut() {
        ArrayList<ClockInOut> list = new ArrayList<>();
        String query = "SELECT * FROM clock_in_out WHERE is_sync = ? AND is_server_rejected = ?";
        Cursor cur = DB.getInstance().getMyDataBase().rawQuery(query, new String[]{String.valueOf(0), String.valueOf(0)});
        if (cur.moveToFirst()) {
            do {
                list.add(getClockInOut(cur));
            } while (cur.moveToNext());
        }
        cur.close();
        return list;
    }

    /**
     * Same filter as getAllPendingSyncClockInOut, narrowed to one employeeId.
     */
    public static ArrayList<ClockInOut> getAllPendingSyncClockInOutForEmployee(String employeeId) {
        ArrayList<ClockInOut> list = new ArrayList<>();
        String query = "SELECT * FROM clock_in_out WHERE is_sync = ? AND employeeId = ? AND is_server_rejected = ?";
        Cursor cur = DB.getInstance().getMyDataBase().rawQuery(query, new String[]{String.valueOf(0), employeeId, String.valueOf(0)});
        if (cur.moveToFirst()) {
            do {
                list.add(getClockInOut(cur));
            } while (cur.moveToNext());
        }
        cur.close();
        return list;
    }

    /**
     * Complement of getAllPendingSyncClockInOutForEmployee within that employee's unsynced rows:
     * only those the server has rejected.
     */
    public static ArrayList<ClockInOut> getAllPendingSyncServerRejectedClockInOutForEmployee(String employeeId) {
        ArrayList<ClockInOut> list = new ArrayList<>();
        String query = "SELECT * FROM clock_in_out WHERE is_sync = ? AND employeeId = ? AND is_server_rejected = ?";
        Cursor cur = DB.getInstance().getMyDataBase().rawQuery(query, new String[]{String.valueOf(0), employeeId, String.valueOf(1)});
        if (cur.moveToFirst()) {
            do {
                list.add(getClockInOut(cur));
            } while (cur.moveToNext());
        }
        cur.close();
        return list;
    }

    /**
     * Setting is_sync to 1 drops the row from all three pending queries above.
     */
    public static void markClockInOutSynced(int id) {
        String query = "UPDATE clock_in_out SET is_sync = ? WHERE id = ?";
        DB.getInstance().getMyDataBase().execSQL(query, new String[]{"1", String.valueOf(id)});
    }

    /**
     * Flags one row as rejected by id and leaves is_sync untouched. The still-unsynced row
     * therefore moves from the plain pending lists to the rejected list.
     */
    public static void markClockInOutDataServerRejected(int id) {
        String query = "UPDATE clock_in_out SET is_server_rejected = ? WHERE id = ?";
        DB.getInstance().getMyDataBase().execSQL(query, new String[]{"1", String.valueOf(id)});
    }

    /**
     * The caller passes seconds, as the server names the punches it rejects. A row matches when its
     * stored millisecond time falls in that second, for example 1700000000 marks "1700000000123".
     */
    public static void markClockInOutDataServerRejected(long peformedAt) {
        String query = "UPDATE clock_in_out SET is_server_rejected = ? WHERE peformed_at / 1000 = ?";
        DB.getInstance().getMyDataBase().execSQL(query, new Object[]{"1", peformedAt});
    }

    /**
     * Maps the current cursor row. Any non-zero is_sync becomes true, and is_server_rejected and
     * failed_sync_count are not carried into the model.
     */
    private static ClockInOut getClockInOut(Cursor cur) {
        return new ClockInOut(
                cur.getInt(cur.getColumnIndex(ID)),
                cur.getInt(cur.getColumnIndex(ACTION)),
                cur.getString(cur.getColumnIndex(PEFORMED_AT)),
                cur.getString(cur.getColumnIndex(LAT_LNG)),
                cur.getInt(cur.getColumnIndex(IS_SYNC)) != 0,
                cur.getString(cur.getColumnIndex(EMPLOYEE_ID)),
                cur.getInt(cur.getColumnIndex(TIME_STAMP_TYPE))
        );
    }
}
