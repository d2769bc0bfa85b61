/*
 * Checks the background sync paths against the queued mock server. The employee sync refreshes,
 * deletes and pushes stored employees. The punch sync sends a batch per employee and sorts the
 * answer into synced, rejected and still-pending punches. The crash handler writes a stack trace
 * file, which HomeActivity later uploads. The mock server hands out its answers strictly in the
 * order they were queued.
 */
package com.dalronor.mobiclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalronor.mobiclock.database.ClockInOutDAO;
import com.dalronor.mobiclock.database.EmployeeDAO;
import com.dalronor.mobiclock.enums.Actions;
import com.dalronor.mobiclock.global.App;
import com.dalronor.mobiclock.models.ClockInOut;
import com.dalronor.mobiclock.models.Employee;
import com.dalronor.mobiclock.services.sync.ClockInOutSyncService;
import com.dalronor.mobiclock.services.sync.EmployeeSyncService;
import com.dalronor.mobiclock.singleton.ClockInOutSingleton;
import com.dalronor.mobiclock.singleton.EmployeeSingleton;
import com.dalronor.mobiclock.ui.activities.HomeActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Employee sync, punch sync and the crash log upload.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // A new database for each test keeps one test's employees and punches out of the counts in
        // the others.
        createDatabase();
    }

    @Test
    public void employeeSyncRefreshesDeletesAndPushesTheBlock() throws Exception {
        storeEmployee("100001", "1234");
        storeEmployee("100002", "2345");
        // 100003 is inserted apart from the other two with an invalid login count of 5, and it is
        // the employee whose count the service pushes to /api/employee/status.
        EmployeeDAO.insertEmployee(employee("100003", "3456", "yes", "2099-12-31 23:59:59", 5), true, null);
        Employee renamed = employee("100001", "1234", "yes", "2099-12-31 23:59:59", 0);
        renamed.fullname = "Renamed";
        server.enqueue(json("{\"status\":\"success\",\"data\":" + new Gson().toJson(renamed) + "}"));
        // Answers are consumed in request order: the first renames 100001, the second reports
        // 100002 as logged in elsewhere, and the third acknowledges the status push.
        server.enqueue(json("{\"status\":\"employee is logged in to another device\",\"data\":{\"employeeId\":\"100002\"}}"));
        server.enqueue(json("{\"status\":\"success\",\"data\":{\"employeeId\":\"100003\"}}"));
        AtomicInteger refreshed = new AtomicInteger();
        EmployeeSingleton.getInstance().setEmployeeCallback(refreshed::incrementAndGet);

        Robolectric.buildService(EmployeeSyncService.class).create().startCommand(0, 1);
        // The status push is the third request taken, so once 100003 reads as synced, both
        // refreshes have already been written.
        waitUntil(() -> EmployeeDAO.getEmployeeById("100003").isSync);

        assertEquals("Renamed", EmployeeDAO.getEmployeeById("100001").fullname);
        assertEquals(1, EmployeeDAO.getEmployeeById("100002").is_deleted);
        // Over the whole run the refresh callback fires once, not once per employee.
        assertEquals(1, refreshed.get());
        assertEquals("/api/employee", server.takeRequest().getPath());
        assertTrue(server.takeRequest().getBody().readUtf8().startsWith("employeeId=100002"));
        RecordedRequest status = server.takeRequest();
        assertEquals("/api/employee/status", status.getPath());
        assertEquals("employeeId=100003&invalid_log_count=5", status.getBody().readUtf8());
    }

    @Test
    public void punchSyncMarksSyncedAndRejectedPunchesAndKeepsFailedOnes() throws Exception {
        storeEmployee("100001", "1234");
        storeEmployee("100002", "2345");
        // Punches are stored in milliseconds, while the rejected ids and the sent body below use
        // whole seconds.
        addPunch("100001", "1700000000123");
        addPunch("100001", "1700000100456");
        addPunch("100002", "1700000200000");
        // 1700000200 seconds matches the 100002 punch stored as 1700000200000 ms, so that punch is
        // marked rejected before any sync and is never sent, which is why the request count stays
        // at 3.
        ClockInOutDAO.markClockInOutDataServerRejected(1700000200L);
        AtomicInteger synced = new AtomicInteger();
        ClockInOutSingleton.getInstance().setClockInOutCallback(new ClockInOutSingleton.ClockInOutCallback() {
            @Override
            public void onEmployeeClockInOut(Actions type) {
            }

            @Override
            public void onEmployeeClockInOutSynced() {
                synced.incrementAndGet();
            }
        });

        // First round: the punch upload gets a 500, and the log upload that follows gets an empty
        // JSON answer.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(json("{}"));
        Robolectric.buildService(ClockInOutSyncService.class).create();
        // The synced callback fires even though the upload failed, so the wait also needs both
        // requests to have arrived.
        waitUntil(() -> synced.get() == 1 && server.getRequestCount() == 2);
        assertEquals(2, ClockInOutDAO.getAllPendingSyncClockInOutForEmployee("100001").size());
        server.takeRequest();
        // The second request is the error log, and it records the failed status code.
        assertTrue(server.takeRequest().getBody().readUtf8().contains("\"response\":\"Response: 500\""));

        // Second round: the server rejects the punch at 1700000000 s and accepts the punch at
        // 1700000100 s.
        server.enqueue(json("{\"rejected\":[1700000000]}"));
        Robolectric.buildService(ClockInOutSyncService.class).create();
        waitUntil(() -> synced.get() == 2);

        String sent = server.takeRequest().getBody().readUtf8();
        // Milliseconds are dropped when sending, so 1700000000123 goes out as 1700000000 and
        // 1700000100456 as 1700000100.
        assertTrue(sent, sent.startsWith("{\"employeeId\":\"100001\"") && sent.contains("\"performed_at\":1700000000}")
                && sent.contains("\"performed_at\":1700000100}"));
        assertEquals(3, server.getRequestCount());
        assertTrue(ClockInOutDAO.getAllPendingSyncClockInOut().isEmpty());
        // The rejected second is matched back to the stored millisecond value, and only that one
        // punch is kept as rejected.
        ClockInOut rejected = ClockInOutDAO.getAllPendingSyncServerRejectedClockInOutForEmployee("100001").get(0);
        assertEquals("1700000000123", rejected.peformed_at);
        assertEquals(1, ClockInOutDAO.getAllPendingSyncServerRejectedClockInOutForEmployee("100001").size());
    }

    @Test
    public void aCrashIsWrittenThenUploadedAndDeleted() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // This recorder is installed before launch. The app's crash handler set up during launch
        // then passes crashes on to it, and assertSame checks that hand-off.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.set(throwable));
        try {
            launch();
            IllegalStateException crash = new IllegalStateException("punch crashed");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn.get());
            File[] files = new File(App.crashSDPath).listFiles();
            assertEquals(1, files.length);
            assertTrue(files[0].getName().endsWith(".stacktrace"));
            assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("punch crashed"));

            server.enqueue(json("{}"));
            // Creating HomeActivity uploads the stored crash as a debug log and deletes its file.
            Robolectric.buildActivity(HomeActivity.class).setup();
            String upload = server.takeRequest().getBody().readUtf8();
            assertTrue(upload.contains("java.lang.IllegalStateException: punch crashed") && upload.contains("\"log_type\":\"debug_log\""));
            assertFalse(files[0].exists());
        } finally {
            // Restoring the previous handler keeps this recorder from catching crashes in later
            // tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
