package com.dalronor.mobiclock.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Single SQLite helper for the app. The schema ships as a prebuilt asset file that is copied on
 * first run. onCreate is empty because the tables come from that file.
 */
public class DB extends SQLiteOpenHelper {

    private static final String TAG = DB.class.getSimpleName();
    private static String DB_NAME = "mobiclockdb.sqlite";// Database name

    private SQLiteDatabase myDataBase;
    private final Context myContext;

    private static DB instance;

    private static final int DB_VERSION = 3;

    public static final String TABLE_EMPLOYEE = "employee";
    public static final String TABLE_CLOCK_IN_OUT = "clock_in_out";

    public DB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        myContext = context;
    }

    public static void init(Context context) {
        if (instance == null)
            instance = new DB(context);
    }

    public static DB getInstance() {
        // The database is opened lazily on first access, but only if the file is already on disk.
        // Before createDataBase has run, callers get an instance whose getMyDataBase() is null.
        if (instance != null && instance.myDataBase == null && instance.doesDatabaseExist()) {
            instance.openDB();
        }
        return instance;
    }

    /**
     * Upgrades the existing database if its version is outdated, otherwise creates it by copying it from the assets.
     */
    public void createDataBase() throws IOException {
        if (doesDatabaseExist()) {

            if (!isDBOpen()) {
                openDataBase();
            }

            // The version is read and the database is then closed, so the upgrade below works on a
            // fresh read-write handle.
            int oldDBVersion = myDataBase.getVersion();
            close();

            if (oldDBVersion != DB_VERSION) {
                openDataBase();
                // The stored version is passed as oldVersion. onUpgrade ignores it and runs every
                // migration, and each migration checks whether its column already exists.
                onUpgrade(myDataBase, myDataBase.getVersion(), DB_VERSION);
                close();
            }

            Log.i(TAG, "Current Database Version . . . " + oldDBVersion);
        } else {
            createDatabaseByCopy();
        }
    }

    /**
     * Creates a new database by copying in the one in the assets directory. Make sure that this file is
     * within the asset directory, NOT within a sub-directory of asset.
     */
    private void createDatabaseByCopy() {
        // Creates a empty database on the system and rewrites it with your own database.
        this.getReadableDatabase();
        try {
            copyDataBase();
            openDataBase();
            // The copied file gets DB_VERSION stamped on it, so the next start does not upgrade it
            // again.
            myDataBase.setVersion(DB_VERSION);
            close();
        } catch (IOException e) {
            // A failed copy is turned into an Error, which stops the app instead of letting it
            // continue without a usable database.
            throw new Error("Error copying database");
        }
    }

    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean doesDatabaseExist() {
        File dbFile = myContext.getDatabasePath(DB_NAME);
        return dbFile.exists();
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the system folder, from
     * where it can be accessed and handled. This is done by transfering bytestream.
     * */
    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        // Path to the just created empty db
        SQLiteDatabase db = getReadableDatabase();
        String outFileName = db.getPath();
        db.close();
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read() returns -1 at end of stream, so the loop stops there. A zero-length read would
        // also end the copy.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public void openDataBase() throws SQLException {
        // Open the database
        File dbFile = myContext.getDatabasePath(DB_NAME);
        String databasePath = dbFile.getAbsolutePath();
        // The handle is reused while it is open and replaced once it has been closed.
        if (myDataBase == null || !isDBOpen()) {
            myDataBase = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Disabling write-ahead logging if it was enabled.
        db.disableWriteAheadLogging();
    }

    public void openDB() {
        if (myDataBase == null || !isDBOpen()) {
            // Open the database
            String myPath = myContext.getDatabasePath(DB_NAME).getAbsolutePath();
            myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
            Log.i(TAG, "DB Open");
        } else {
            Log.i(TAG, "DB Open Already");
        }
    }

    public void openReadOnlyDB() {
        if (myDataBase == null || !isDBOpen()) {
            // Open the database
            String myPath = myContext.getDatabasePath(DB_NAME).getAbsolutePath();
            myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            Log.i(TAG, "DB Open");
        } else {
            Log.i(TAG, "DB Open Already");
        }
    }

    public void startTransaction() {
        myDataBase.beginTransaction();
    }

    public void successfullTransaction() {
        myDataBase.setTransactionSuccessful();
    }

    public void completeTransaction() {
        myDataBase.endTransaction();
    }

    public void closeDB() {
        if (myDataBase != null && isDBOpen()) {
            myDataBase.close();
            Log.i(TAG, "DB Close");
        } else {
            Log.i(TAG, "DB Do not Close.");
        }
    }

    public boolean isDBOpen() {
        // A null handle counts as closed.
        return myDataBase != null && myDataBase.isOpen();
    }

    @Override
    public synchronized void close() {
        if (myDataBase != null)
            myDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Database ON Upgarade called. . . . " + oldVersion + " . . . . " + newVersion);
        try {
            migrateToNewVersion2(db);
            migrateToNewVersion3(db);
            // The version is set only after both migrations succeed, so a failure leaves the old
            // version and the migrations run again next start.
            db.setVersion(newVersion);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error("Error copying database");
        }
    }

    private void migrateToNewVersion2(SQLiteDatabase db) {
        if (!isFieldExist(db, TABLE_EMPLOYEE, EmployeeDAO.INVALID_LOG_COUNT)) {
            db.execSQL("ALTER TABLE " + TABLE_EMPLOYEE + " ADD COLUMN " + EmployeeDAO.INVALID_LOG_COUNT + " integer DEFAULT 0");
        }
        if (!isFieldExist(db, TABLE_EMPLOYEE, EmployeeDAO.IS_SYNCED)) {
            db.execSQL("ALTER TABLE " + TABLE_EMPLOYEE + " ADD COLUMN " + EmployeeDAO.IS_SYNCED + " integer DEFAULT 0");
        }
    }

    private void migrateToNewVersion3(SQLiteDatabase db) {
        if (!isFieldExist(db, TABLE_CLOCK_IN_OUT, ClockInOutDAO.TIME_STAMP_TYPE)) {
            db.execSQL("ALTER TABLE " + TABLE_CLOCK_IN_OUT + " ADD COLUMN " + ClockInOutDAO.TIME_STAMP_TYPE + " integer DEFAULT 0");
        }
    }

    public boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName) {
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            int columnIndex = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                if (c.getString(columnIndex).equals(fieldName)) {
                    return true;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    public SQLiteDatabase getMyDataBase() {
        return myDataBase;
    }
}
