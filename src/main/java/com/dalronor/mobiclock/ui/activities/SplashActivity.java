/*
 * Starts the app. It installs the crash handler, prepares and opens the local database, asks for
 * location and then storage permission, and loads the splash images. When the permission chain
 * ends, a STOPSPLASH message sent one second later fetches remote data with GetDataTask. If that
 * data names a force_update_version above the installed version code, the update dialog is shown.
 * In every other case, including a failed request or a version that does not parse, HomeActivity
 * opens and the splash finishes.
 */
package com.dalronor.mobiclock.ui.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.dalronor.mobiclock.R;
import com.dalronor.mobiclock.api.asynctask.GetDataTask;
import com.dalronor.mobiclock.api.asynctask.OnTaskCompleted;
import com.dalronor.mobiclock.database.DB;
import com.dalronor.mobiclock.dialogs.ForceUpdateDialog;
import com.dalronor.mobiclock.global.App;
import com.dalronor.mobiclock.global.Constants;
import com.dalronor.mobiclock.interfaces.OkCancelListener;
import com.dalronor.mobiclock.models.api.ApiGetDataResult;
import com.dalronor.mobiclock.utils.CustomExceptionHandler;

import java.io.IOException;

import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    //Layouts
    private ImageView imgBG, imgIC;

    //Constants
    private final String TAG = SplashActivity.class.getSimpleName();

    //Variables
    private PowerManager.WakeLock mWakeLock;

    /**
     * The stop-splash message is sent once storage permission is granted or denied for good. It
     * fetches remote data to decide between the update prompt and the home screen.
     */
    private Handler splashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case Constants.HandlerMessages.STOPSPLASH:

                    // A null response, body, data or version each falls through to
                    // openHomeActivity, so only a parsed version above the installed one keeps the
                    // user here.
                    new GetDataTask(new OnTaskCompleted() {
                        @Override
                        public void onTaskCompleted(Response response) {
                            if (response != null) {
                                ApiGetDataResult apiGetDataResult = (ApiGetDataResult) response.body();

                                if (apiGetDataResult != null && apiGetDataResult.data != null && apiGetDataResult.data.force_update_version != null) {

                                    try {
                                        // Example: installed version code 41 with "42" from the
                                        // server gives 41 < 42, so the dialog shows; "41" gives
                                        // false, so HomeActivity opens.
                                        if (doesForceUpdateRequired(Long.parseLong(apiGetDataResult.data.force_update_version))) {
                                            showForceUpdateDialog();
                                        } else {
                                            openHomeActivity();
                                        }
                                    } catch (NumberFormatException e) {
                                        // A version string that is not a number counts as no
                                        // requirement.
                                        e.printStackTrace();
                                        openHomeActivity();
                                    }

                                } else {
                                    openHomeActivity();
                                }

                            } else {
                                openHomeActivity();
                            }

                        }
                    }).execute();

                    break;
            }


            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Only the first splash of the process installs the handler; a later re-creation finds one
        // already in place and keeps it.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(App.crashSDPath, "None"));
        }

        // createDataBase runs before openDB. An IOException is only printed, and openDB still
        // runs.
        importDatabase();

        DB.getInstance().openDB();

        locationPermission();

        init();

    }

    private void init() {

        initViews();

    }

    private void initViews() {

        imgBG = findViewById(R.id.img_bg);
        imgIC = findViewById(R.id.img_ic);

        measureLayouts();

        setViews();
    }

    private void measureLayouts() {

    }

    private void setViews() {

        // The background is cropped to fill its view; the icon is scaled to fit inside its view.
        Glide.with(this).load(R.drawable.bg_splash).centerCrop().into(imgBG);

        Glide.with(this).load(R.mipmap.ic_splash).fitCenter().into(imgIC);

        initViewsEventListeners();
    }

    private void initViewsEventListeners() {


    }


    private void openHomeActivity() {

        // finish after starting HomeActivity removes the splash from the back stack, so Back does
        // not return to it.
        startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        finish();
    }

    /**
     * Returns true only when the installed version code is strictly below the required version.
     */
    private boolean doesForceUpdateRequired(long version) {

        try {

            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

            long currentVersion;

            // getLongVersionCode exists from API 28. Older releases use the int versionCode, which
            // widens to long for the comparison.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                currentVersion = info.getLongVersionCode();
            } else {
                currentVersion = info.versionCode;
            }

            if (currentVersion < version) {
                return true;
            } else {
                return false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // If the package lookup fails, no update is required and the user goes on to HomeActivity.
        return false;

    }

    private void showForceUpdateDialog() {

        new ForceUpdateDialog(this).showDialog(new OkCancelListener() {
            @Override
            public void onOkPressed() {

                final String appPackageName = getPackageName();

                try {

                    // Opens the store app's details page for this package. If no app handles that
                    // intent, the catch opens the same page in a browser instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

                } catch (ActivityNotFoundException anfe) {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));

                }


            }

            // Cancel neither navigates nor finishes, so the splash screen stays showing.
            @Override
            public void onCancelPressed() {

            }
        });
    }


    private void importDatabase() {

        try {
            DB.getInstance().createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Location is requested first; storage is asked for only after location is granted or denied
     * for good.
     */
    private void locationPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, Constants.Permissions.REQUEST_ACCESS_FINE_LOCATION);
        } else {
            storagePermission();
        }

    }

    /**
     * If storage permission is already granted, the splash ends one second later; otherwise the
     * result arrives in onRequestPermissionsResult.
     */
    private void storagePermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.Permissions.REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            splashHandler.sendEmptyMessageDelayed(Constants.HandlerMessages.STOPSPLASH, 1000);
        }

    }

    /**
     * Requests only a permission not yet granted. The answer comes back in
     * onRequestPermissionsResult under the given request code.
     */
    private void requestPermission(String permission, int constant) {
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        constant);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission}, constant);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // storage permission
            case Constants.Permissions.REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The app folder is checked only once storage access is granted.
                    App.checkForAppFolder();

                    splashHandler.sendEmptyMessageDelayed(Constants.HandlerMessages.STOPSPLASH, 1000);

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // A denial asks again while the platform will still show the request. Once it
                    // is denied for good, or cannot be granted on this version, the splash screen
                    // goes on without the app folder.
                    Toast.makeText(SplashActivity.this, getResources().getString(R.string.message_permission_must_allow), Toast.LENGTH_SHORT).show();

                    storagePermission();
                } else {
                    splashHandler.sendEmptyMessageDelayed(Constants.HandlerMessages.STOPSPLASH, 1000);
                }
                break;

            // location permission
            case Constants.Permissions.REQUEST_ACCESS_FINE_LOCATION:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    storagePermission();

                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(SplashActivity.this, getResources().getString(R.string.message_permission_must_allow), Toast.LENGTH_SHORT).show();

                    // Restarts the location step, so a user who keeps denying sees the request
                    // again until they grant it or deny it for good.
                    locationPermission();
                } else {
                    // Denied for good: the app goes on with network time and no location.
                    storagePermission();
                }
                break;
        }
    }

}
