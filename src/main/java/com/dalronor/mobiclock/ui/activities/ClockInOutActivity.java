/*
 * Records one employee's clock-in or clock-out, stamped with the time, location and timestamp type
 * held by ClockSingleton. A Timer keeps the on-screen time current. A confirmed button press sets
 * actions and writes the record at once if the clock already has a time; otherwise it shows the
 * loader and lets the next tick or a delayed TIMEOUT message finish the punch. Those later paths
 * act only while a punch is pending, meaning actions is non-null and the loader is showing.
 * finishLoggingTime clears that state, closes the screen and reports the action to
 * ClockInOutSingleton; an employee past max_login gets EmployeeExpiredDialog instead of a record.
 */
package com.dalronor.mobiclock.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.dalronor.mobiclock.R;
import com.dalronor.mobiclock.database.ClockInOutDAO;
import com.dalronor.mobiclock.database.EmployeeDAO;
import com.dalronor.mobiclock.dialogs.ConfirmationTimeClockDialog;
import com.dalronor.mobiclock.dialogs.CustomLoaderDialog;
import com.dalronor.mobiclock.dialogs.EmployeeExpiredDialog;
import com.dalronor.mobiclock.enums.Actions;
import com.dalronor.mobiclock.global.App;
import com.dalronor.mobiclock.global.Constants;
import com.dalronor.mobiclock.interfaces.ConfirmationListerner;
import com.dalronor.mobiclock.models.ClockInOut;
import com.dalronor.mobiclock.models.Employee;
import com.dalronor.mobiclock.singleton.ClockInOutSingleton;
import com.dalronor.mobiclock.singleton.ClockSingleton;
import com.dalronor.mobiclock.utils.CommonMethods;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Timer;
import java.util.TimerTask;

public class ClockInOutActivity extends AppCompatActivity {

    private final String TAG = ClockInOutActivity.class.getSimpleName();

    //Layouts
    private ImageView mImgBack;

    private TextView txtTitle;
    private TextView txtCurrentTime;
    private TextView txtCurrentMeridiemTime;
    private TextView txtCurrentDate;

    private RelativeLayout rlClockOval;

    private CardView btnClockIn;
    private CardView btnClockOut;

    private ImageView imgRCIcon;

    private AVLoadingIndicatorView loadingIndicatorView;


    //Variables
    private CustomLoaderDialog customLoaderDialog;

    /**
     * employeeId is read from the launching intent, used to load the employee and copied into
     * every record written here.
     */
    private String employeeId, employeePin;

    /**
     * Loaded in init. Its fullname titles the screen and its max_login is parsed on every expiry
     * check, so it must be non-null once init has run.
     */
    private Employee employee;

    /**
     * The punch in progress, set when the confirmation dialog is confirmed. finishLoggingTime
     * clears it, and so do the expired branches of the timer and the timeout handler.
     */
    private Actions actions;

    /**
     * Created while the activity is built on the main thread, so Runnables posted from the Timer
     * thread run there and may touch views and actions.
     */
    final Handler handler = new Handler();
    /**
     * Non-daemon timer. It is cancelled in onDestroy; without that it keeps ticking against a
     * finished activity.
     */
    Timer timer = new Timer(false);
    /**
     * Runs on the Timer's own thread and only posts. All view updates, expiry checks and record
     * writes happen in the posted Runnable, on the same thread as the button callbacks.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {

                    // Until ClockSingleton holds a time above this bound, nothing on screen
                    // changes and the loading indicator stays visible.
                    if (ClockSingleton.getInstance().getCurrentTime() > Constants.MILLISECOND_GREATER_THAN_1970) {

                        loadingIndicatorView.setVisibility(View.GONE);

                        txtCurrentTime.setText(CommonMethods.getTimeFromMillisecond(ClockSingleton.getInstance().getCurrentTime()));
                        txtCurrentMeridiemTime.setText(CommonMethods.getMeridiemTimeFromMillisecond(ClockSingleton.getInstance().getCurrentTime()));
                        txtCurrentDate.setText(CommonMethods.getDateFromMilliseconds(ClockSingleton.getInstance().getCurrentTime()));

                        // Only a punch that took the loader path can match here. The direct path
                        // in the click handlers never shows the loader, so a tick ignores actions
                        // left set there.
                        if (actions != null &&
                                customLoaderDialog != null && customLoaderDialog.isShowing() &&
                                ClockSingleton.getInstance().getCurrentTime() > Constants.MILLISECOND_GREATER_THAN_1970) {

                            // An employee past max_login gets the expired dialog instead of a
                            // record. The loader stays open until it is confirmed; actions is
                            // cleared so later ticks and the timeout message show no second
                            // dialog.
                            if (ClockSingleton.getInstance().getCurrentTime() > CommonMethods.getExpiryDateFromString(employee.max_login).getTime()) {
                                actions = null;
                                new EmployeeExpiredDialog(ClockInOutActivity.this).showDialog(new ConfirmationListerner() {
                                    @Override
                                    public void onConfirm() {
                                        customLoaderDialog.hideDialog();
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            } else {
                                // The record carries the action value, the current milliseconds as
                                // a string, latitude and longitude joined by a comma, false, the
                                // employee id and the timestamp type.
                                ClockInOutDAO.insertClockInOut(new ClockInOut(actions.getValue(), String.valueOf(ClockSingleton.getInstance().getCurrentTime()),
                                        ClockSingleton.getInstance().getLatitude() + "," + ClockSingleton.getInstance().getLongitude(), false,
                                        employeeId, ClockSingleton.getInstance().getTimeStampType()));
                                finishLoggingTime();
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Receives the delayed TIMEOUT posted when a punch is confirmed before the clock has a time.
     * It is the last chance to finish that punch if no timer tick has done so.
     */
    private Handler clockInOutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == Constants.HandlerMessages.TIMEOUT && actions != null &&
                    customLoaderDialog != null && customLoaderDialog.isShowing()) {

                // If a time has arrived by now, the punch is finished the same way a timer tick
                // would finish it.
                if (ClockSingleton.getInstance().getCurrentTime() > Constants.MILLISECOND_GREATER_THAN_1970) {

                    if (ClockSingleton.getInstance().getCurrentTime() > CommonMethods.getExpiryDateFromString(employee.max_login).getTime()) {
                        // As on the timer path, so a later tick shows no second dialog.
                        actions = null;
                        new EmployeeExpiredDialog(ClockInOutActivity.this).showDialog(new ConfirmationListerner() {
                            @Override
                            public void onConfirm() {
                                customLoaderDialog.hideDialog();
                                finish();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else {
                        ClockInOutDAO.insertClockInOut(new ClockInOut(actions.getValue(), String.valueOf(ClockSingleton.getInstance().getCurrentTime()),
                                ClockSingleton.getInstance().getLatitude() + "," + ClockSingleton.getInstance().getLongitude(), false,
                                employeeId, ClockSingleton.getInstance().getTimeStampType()));
                        finishLoggingTime();
                    }
                } else {
                    // Still no time: the screen closes without a record. Because actions is
                    // cleared first, finishLoggingTime hands null on to ClockInOutSingleton.
                    actions = null;
                    finishLoggingTime();
                }

            }


            super.handleMessage(msg);
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_inout);

        // The launching intent must carry extras; getExtras returns null otherwise and the next
        // line throws.
        Bundle bundle = getIntent().getExtras();
        employeeId = bundle.getString(Constants.valueOf.EMPLOYEE_ID);
        employeePin = bundle.getString(Constants.valueOf.PIN);

        init();

        // Fixed-rate schedule: the first tick runs 100 ms after creation, then ticks run every
        // 10000 ms. A punch waiting on the loader path can therefore take up to about ten seconds
        // after the clock gets a time, unless the timeout fires first.
        timer.scheduleAtFixedRate(timerTask, 100, 10000);

    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Applied after super.onBackPressed so the closing screen slides out to the right.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

    }


    @Override
    protected void onResume() {

        super.onResume();

    }


    @Override
    protected void onPause() {

        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The Timer thread and any pending timeout message would otherwise outlive the screen.
        timerTask.cancel();
        timer.cancel();
        clockInOutHandler.removeMessages(Constants.HandlerMessages.TIMEOUT);

    }


    private void init() {

        customLoaderDialog = new CustomLoaderDialog(this);

        // Must run before initViews, because setViews reads employee.fullname.
        employee = EmployeeDAO.getEmployeeById(employeeId);

        initViews();

    }

    private void initViews() {

        imgRCIcon = findViewById(R.id.img_rc_icon);

        mImgBack = findViewById(R.id.btn_back);

        rlClockOval = findViewById(R.id.rl_clock_oval);

        txtCurrentTime = findViewById(R.id.txt_current_time);
        txtCurrentMeridiemTime = findViewById(R.id.txt_current_meridiem_time);
        txtCurrentDate = findViewById(R.id.txt_current_date);

        btnClockIn = findViewById(R.id.card_view_clock_in);
        btnClockOut = findViewById(R.id.card_view_clock_out);

        txtTitle = findViewById(R.id.txt_title);

        loadingIndicatorView = findViewById(R.id.dt_indicator);

        measureLayouts();

        setViews();
    }

    private void measureLayouts() {

        RelativeLayout.LayoutParams imgRCIconLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imgRCIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The negative right margin, converted from dp by App.dpToPx, pushes the full-width bottom
        // icon 180 dp past the right edge.
        imgRCIconLayoutParams.setMargins(0, 0, App.dpToPx(-180), 0);
        imgRCIcon.setLayoutParams(imgRCIconLayoutParams);

    }

    private void setViews() {

        txtTitle.setText(employee.fullname);

        initViewsEventListeners();
    }

    private void initViewsEventListeners() {

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();

            }
        });

        btnClockIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The punch only starts once this dialog is confirmed; cancelling does nothing.
                final ConfirmationTimeClockDialog confirmationTimeClockDialog = new ConfirmationTimeClockDialog(ClockInOutActivity.this, Actions.clockIn);
                confirmationTimeClockDialog.showDialog(new ConfirmationListerner() {
                    @Override
                    public void onConfirm() {

                        // Set before branching so the timer and timeout handler can pick the punch
                        // up if the clock has no time yet.
                        actions = Actions.clockIn;

                        if (ClockSingleton.getInstance().getCurrentTime() > Constants.MILLISECOND_GREATER_THAN_1970) {

                            // On this direct path the loader is not showing, so actions stays set
                            // but the timer and timeout handler never act on it.
                            if (ClockSingleton.getInstance().getCurrentTime() > CommonMethods.getExpiryDateFromString(employee.max_login).getTime()) {
                                new EmployeeExpiredDialog(ClockInOutActivity.this).showDialog(new ConfirmationListerner() {
                                    @Override
                                    public void onConfirm() {
                                        customLoaderDialog.hideDialog();
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            } else {
                                // Same record as the timer path builds, written immediately
                                // because the time is already known.
                                ClockInOutDAO.insertClockInOut(new ClockInOut(actions.getValue(), String.valueOf(ClockSingleton.getInstance().getCurrentTime()),
                                        ClockSingleton.getInstance().getLatitude() + "," + ClockSingleton.getInstance().getLongitude(), false,
                                        employeeId, ClockSingleton.getInstance().getTimeStampType()));
                                finishLoggingTime();
                            }
                        } else {
                            // The inline indicator is hidden because the loader dialog now covers
                            // the wait.
                            loadingIndicatorView.setVisibility(View.GONE);
                            customLoaderDialog.showDialog();
                            // The timeout message is handled by clockInOutHandler. If the timer
                            // completes the punch first, that handler finds actions null and
                            // ignores it.
                            clockInOutHandler.sendEmptyMessageDelayed(Constants.HandlerMessages.TIMEOUT, Constants.TIMEOUT);

                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

            }
        });

        // Mirrors the clock-in handler, with Actions.clockOut as the action shown and recorded.
        btnClockOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final ConfirmationTimeClockDialog confirmationTimeClockDialog = new ConfirmationTimeClockDialog(ClockInOutActivity.this, Actions.clockOut);

                confirmationTimeClockDialog.showDialog(new ConfirmationListerner() {
                    @Override
                    public void onConfirm() {

                        actions = Actions.clockOut;

                        if (ClockSingleton.getInstance().getCurrentTime() > Constants.MILLISECOND_GREATER_THAN_1970) {

                            if (ClockSingleton.getInstance().getCurrentTime() > CommonMethods.getExpiryDateFromString(employee.max_login).getTime()) {
                                new EmployeeExpiredDialog(ClockInOutActivity.this).showDialog(new ConfirmationListerner() {
                                    @Override
                                    public void onConfirm() {
                                        customLoaderDialog.hideDialog();
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            } else {
                                ClockInOutDAO.insertClockInOut(new ClockInOut(actions.getValue(), String.valueOf(ClockSingleton.getInstance().getCurrentTime()),
                                        ClockSingleton.getInstance().getLatitude() + "," + ClockSingleton.getInstance().getLongitude(), false,
                                        employeeId, ClockSingleton.getInstance().getTimeStampType()));
                                finishLoggingTime();
                            }
                        } else {
                            loadingIndicatorView.setVisibility(View.GONE);
                            customLoaderDialog.showDialog();
                            // Same timeout as clock-in; a timer tick that finishes the punch first
                            // leaves actions null and the message is ignored.
                            clockInOutHandler.sendEmptyMessageDelayed(Constants.HandlerMessages.TIMEOUT, Constants.TIMEOUT);

                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

            }
        });

    }

    /**
     * Clears actions before anything else, so the timer and the timeout handler stop treating a
     * punch as pending. The action is passed on only after the screen is closed.
     */
    private void finishLoggingTime() {

        Actions tempActions = actions;
        actions = null;

        // The loader is closed before finish so its window is not left attached to a finishing
        // activity.
        customLoaderDialog.hideDialog();

        finish();

        // On the timeout path with no time, tempActions is null here.
        ClockInOutSingleton.getInstance().employeeClockedInOut(tempActions);

    }
}
