/*
 * Runs the splash screen under Robolectric against AppTestBase's mock web server and checks three
 * start-ups: a version that ends on Home with a new database, a higher one that stops on the
 * update dialog, and denied permissions that are either asked again or passed over.
 */
package com.dalronor.mobiclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalronor.mobiclock.database.DB;
import com.dalronor.mobiclock.database.EmployeeDAO;
import com.dalronor.mobiclock.ui.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void splashCreatesTheDatabaseAndOpensHome() throws Exception {
        // 1118 is a version the app accepts without forcing an update, so this run goes through to
        // Home.
        server.enqueue(json("{\"data\":{\"force_update_version\":\"1118\"}}"));

        Activity splash = launch();
        // Because the stop test never holds, the helper runs until the next activity starts and
        // returns that activity's intent.
        Intent started = runAllowingPermissions(splash, () -> false);

        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/api/data", server.takeRequest().getPath());
        // Version 3 and an empty employee table show that the splash built the database from
        // scratch.
        assertEquals(3, DB.getInstance().getMyDataBase().getVersion());
        assertTrue(EmployeeDAO.getAllEmployee().isEmpty());
    }

    @Test
    public void aHigherServerVersionForcesTheUpdate() throws Exception {
        // 1119 is one above 1118, which is the case that raises the forced-update dialog.
        server.enqueue(json("{\"data\":{\"force_update_version\":\"1119\"}}"));

        Activity splash = launch();
        // The helper stops as soon as a dialog exists, and it gives null because no activity was
        // started.
        assertNull(runAllowingPermissions(splash, () -> ShadowDialog.getLatestDialog() != null));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.btn_confirm).isShown());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void aDenialAsksAgainOnlyWhileThePlatformWillShowTheRequest() throws Exception {
        server.enqueue(json("{\"data\":{\"force_update_version\":\"1118\"}}"));
        Activity splash = launch();
        ShadowPackageManager packageManager = shadowOf(splash.getPackageManager());

        // With the rationale flag on, a denied location request is asked again. Once the flag is
        // off, the next denial moves on to the storage permission.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, deny(splash));
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, deny(splash));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, deny(splash));

        // After the storage request is denied as well, allowing whatever remains still reaches
        // Home.
        Intent started = runAllowingPermissions(splash, () -> false);
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Denies the pending permission request, as a user or the platform does, and returns what it
     * asked for.
     */
    private static String deny(Activity activity) {
        return answerPermissionRequest(activity, shadowOf(activity).getNextStartedActivity(), PackageManager.PERMISSION_DENIED);
    }
}
