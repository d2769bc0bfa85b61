/*
 * Collects a six-character employee number, then a four-digit PIN typed across four
 * single-character fields, and sends both with device details through LoginTask to check them. A
 * 200 reply carrying an employee id stores the employee through EmployeeDAO and finishes the
 * activity with RESULT_OK and an EMPLOYEE_ADDED extra. Other outcomes show a sliding warning
 * banner and clear the PIN fields for another try. employeeId is the shared state:
 * validateEmployeeID sets it before the PIN step appears, and validateEmployee reads it once the
 * fourth digit arrives.
 */
package com.dalronor.mobiclock.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.dalronor.mobiclock.R;
import com.dalronor.mobiclock.api.asynctask.LoginTask;
import com.dalronor.mobiclock.api.asynctask.OnTaskCompleted;
import com.dalronor.mobiclock.database.EmployeeDAO;
import com.dalronor.mobiclock.dialogs.CustomLoaderDialog;
import com.dalronor.mobiclock.global.App;
import com.dalronor.mobiclock.global.Constants;
import com.dalronor.mobiclock.models.api.ApiLoginRequest;
import com.dalronor.mobiclock.models.api.ApiLoginResult;
import com.dalronor.mobiclock.utils.CommonMethods;
import com.dalronor.mobiclock.utils.HiddenPassTransformationMethod;

import retrofit2.Response;

/**
 * The screen runs in two steps on one layout: the employee-number views are visible first, and
 * confirmEmployeeID swaps them for the PIN views without starting a new screen.
 */
public class AddEmployeeActivity extends AppCompatActivity {

    //region Constants

    private final String TAG = AddEmployeeActivity.class.getSimpleName();

    //endregion

    //region Fields

    private String employeeId;

    //region Views

    private ImageView imgRCIcon;
    private ImageView mImgBack;
    /**
     * The card acts as the submit button for the employee number; it is made invisible once the
     * PIN step begins.
     */
    private CardView cardViewAddEmployee;
    private TextView txtEmployeeNumberMessage;
    private EditText etEmployeeNumber;

    /**
     * The PIN message and container stay hidden until confirmEmployeeID makes them visible.
     */
    private TextView txtPinMessage;
    private LinearLayout llPinContainer;
    private EditText editTextPin1;
    private EditText editTextPin2;
    private EditText editTextPin3;
    private EditText editTextPin4;

    /**
     * The banner is shared by both error methods, which differ only in the icon and the text they
     * set.
     */
    private RelativeLayout cardViewWarningMessageContainer;
    private TextView txtErrorMessage;
    private ImageView imgErrorMessage;

    //endregion

    //region Loader Dialog

    private CustomLoaderDialog customLoaderDialog;

    //endregion

    //endregion

    //region Init

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_employee);
        init();
    }

    private void init()
    {
        // Starts empty rather than null, so validateEmployee always has a string to send.
        employeeId = "";
        // Created once and reused for every login request made from this screen.
        customLoaderDialog = new CustomLoaderDialog(this);
        initViews();
    }

    private void initViews() {

        imgRCIcon = findViewById(R.id.img_rc_icon);
        mImgBack = findViewById(R.id.btn_back);
        cardViewAddEmployee = findViewById(R.id.card_view_add_employee);
        txtEmployeeNumberMessage = findViewById(R.id.txt_employee_number_message);
        etEmployeeNumber = findViewById(R.id.edit_text_employee_number);
        txtPinMessage = findViewById(R.id.txt_pin_message);
        llPinContainer = findViewById(R.id.ll_pin_container);
        editTextPin1 = findViewById(R.id.edit_text_pin_1);
        editTextPin2 = findViewById(R.id.edit_text_pin_2);
        editTextPin3 = findViewById(R.id.edit_text_pin_3);
        editTextPin4 = findViewById(R.id.edit_text_pin_4);
        cardViewWarningMessageContainer = findViewById(R.id.card_view_warnings_messages_container);
        txtErrorMessage = findViewById(R.id.txt_error_message);
        imgErrorMessage = findViewById(R.id.img_error_message);

        // Both helpers read the view fields, so they must run after every findViewById call above.
        measureLayouts();
        setViews();
    }

    private void measureLayouts() {

        // The icon is pinned to the parent's bottom edge with a negative right margin of 180
        // passed through App.dpToPx, overriding whatever placement the layout file gave it.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.setMargins(0, 0, App.dpToPx(-180), 0);
        imgRCIcon.setLayoutParams(layoutParams);
    }

    private void setViews() {

        // Each PIN field gets its own HiddenPassTransformationMethod instance rather than sharing
        // one.
        editTextPin1.setTransformationMethod(new HiddenPassTransformationMethod());
        editTextPin2.setTransformationMethod(new HiddenPassTransformationMethod());
        editTextPin3.setTransformationMethod(new HiddenPassTransformationMethod());
        editTextPin4.setTransformationMethod(new HiddenPassTransformationMethod());
        initViewsEventListeners();
    }

    private void initViewsEventListeners()
    {
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow goes through onBackPressed so it gets the same slide-out
                // transition as the system back key.
                onBackPressed();
            }
        });

        cardViewAddEmployee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the card runs the same check as pressing Enter or Done in the number
                // field.
                validateEmployeeID();
            }
        });

        editTextPin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Focus advances only when the field holds exactly one character, so clearing it
                // to zero length leaves focus where it is.
                if(s.length() == 1)
                {
                    editTextPin2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextPin2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 1)
                {
                    editTextPin3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextPin3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 1)
                {
                    editTextPin4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editTextPin4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Validation starts only when the fourth field receives a character. The PIN is
                // rebuilt from all four fields, so skipped fields shorten it: "1", "", "", "7"
                // gives "17", length 2, and askForPinAgain clears everything.
                if(s.length() == 1)
                {
                    //Validate pin
                    String pin = editTextPin1.getText().toString() +
                            editTextPin2.getText().toString() +
                            editTextPin3.getText().toString() +
                            editTextPin4.getText().toString();

                    try
                    {
                        if(pin != null && pin.length() == 4)
                        {
                            //Valid PIN
                            validateEmployee(pin);
                        }
                        else
                        {
                            //Invalid pin
                            askForPinAgain();
                        }
                    }
                    catch(Exception error)
                    {
                        // Any exception from the request setup is only printed, and the user sees
                        // no message for it.
                        error.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // On the delete key's down action focus moves back one field; returning false leaves the
        // event unconsumed for the field's own handling.
        editTextPin4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {

                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        editTextPin3.requestFocus();
                    }
                    else
                    {
                        return false;
                    }
                }
                return false;
            }
        });

        editTextPin3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        editTextPin2.requestFocus();
                    }
                    else
                    {
                        return false;
                    }
                }
                return false;
            }
        });

        editTextPin2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        editTextPin1.requestFocus();
                    }
                    else
                    {
                        return false;
                    }
                }
                return false;
            }
        });

        etEmployeeNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For IME actions the KeyEvent can be null, so it is checked before use. Both
                // hardware Enter (on key down only) and the Done action trigger validation.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    validateEmployeeID();
                }
                // Returning true marks every editor action as handled, including ones that did not
                // trigger validation.
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Runs after super.onBackPressed has started finishing the activity, replacing the default
        // exit animation with a slide to the right.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    //endregion

    //region AddEmployee

    private void addNewEmployee()
    {

    }

    //endregion

    //region Validate User

    private void validateEmployee(String pin)
    {
        // The loader is shown before the request and hidden first in the callback, so every result
        // branch, including a null response, dismisses it.
        customLoaderDialog.showDialog();
        ApiLoginRequest apiLoginRequest = new ApiLoginRequest();
        apiLoginRequest.employeeId = employeeId;
        apiLoginRequest.pin = pin;
        // The device's Android ID and Build fields travel with the employee id and PIN in the same
        // login request.
        apiLoginRequest.device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        apiLoginRequest.device = Build.DEVICE;
        apiLoginRequest.product = Build.PRODUCT;
        apiLoginRequest.model = Build.MODEL;
        apiLoginRequest.version = Build.VERSION.RELEASE;

        LoginTask loginTask = new LoginTask(new OnTaskCompleted() {
            @Override
            public void onTaskCompleted(Response response) {

                customLoaderDialog.hideDialog();

                // A null response is treated like a server failure: generic error and PIN cleared.
                if (response != null) {

                    if (response.code() == 200) {

                        // The keyboard is hidden on every 200 reply, before the body is checked.
                        CommonMethods.hideKeyboard(AddEmployeeActivity.this);

                        final ApiLoginResult loginResult = (ApiLoginResult) response.body();

                        // Messages are matched case-insensitively against the exact server
                        // wording, so any other text falls through. These checks come before the
                        // data check, so a blocked or disabled message wins even when data is
                        // present.
                        if (loginResult != null && loginResult.message != null && (loginResult.message.equalsIgnoreCase("Employee has exceeded 5 invalid login attemps"))) {

                            showGeneralError(getResources().getString(R.string.error_user_blocked_multiple_attempt));
                            askForPinAgain();
                        } else if (loginResult != null && loginResult.message != null && (loginResult.message.equalsIgnoreCase("Employee Is Disabled"))) {

                            showGeneralError(getResources().getString(R.string.login_disabled));
                            askForPinAgain();
                        } else if (loginResult != null && loginResult.data != null && loginResult.data.employeeId != null && loginResult.data.employeeId.length() > 0) {

                            // Only a non-empty employeeId in the returned data counts as success;
                            // the record is stored before the result is sent back.
                            EmployeeDAO.insertEmployee(loginResult.data, true, null);
                            Intent returnIntent = new Intent();
                            // The caller learns of the new employee through this boolean extra
                            // together with RESULT_OK.
                            returnIntent.putExtra(Constants.valueOf.EMPLOYEE_ADDED, true);
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();

                        } else if (loginResult != null && loginResult.message != null) {
                            // A 200 reply with no usable data but some message shows that server
                            // text as is.
                            showGeneralError(loginResult.message);
                            askForPinAgain();
                        } else {
                            showGeneralError(getResources().getString(R.string.internal_server_error));
                            askForPinAgain();
                        }
                    } else if (response.code() == 401 || response.code() == 403) {

                        // Both 401 and 403 share the unauthorized message; every other status
                        // code, such as 500, gets the generic error below.
                        showGeneralError(getResources().getString(R.string.unauthorized));
                        askForPinAgain();
                    } else {

                        showGeneralError(getResources().getString(R.string.internal_server_error));
                        askForPinAgain();
                    }
                }
                else
                {
                    showGeneralError(getResources().getString(R.string.internal_server_error));
                    askForPinAgain();
                }
            }
        });

        loginTask.execute(apiLoginRequest);
    }

    //endregion

    //region ValidaPIN

    private void askForPinAgain()
    {
        // Clearing the fields fires their text watchers with length 0, which neither move focus
        // nor re-run validation, so the explicit focus on the first field stands.
        editTextPin1.setText("");
        editTextPin2.setText("");
        editTextPin3.setText("");
        editTextPin4.setText("");
        editTextPin1.requestFocus();
    }

    //endregion

    //region EmployeeNumber

    /**
     * This method will make sure that we have a valid employee ID
     */
    private void validateEmployeeID()
    {
        // The online check comes first, so offline taps never read the number field.
        if(App.isOnline())
        {
            //Validate if everything is correct
            if(etEmployeeNumber.getText() != null && etEmployeeNumber.getText().toString().length() == 6)
            {
                // Only exactly six characters pass: "12345" or "1234567" show the length message
                // and the PIN step does not open. The value is saved before the views change
                // because the PIN watcher reads it later.
                employeeId = etEmployeeNumber.getText().toString();
                confirmEmployeeID();
            }
            else
            {
                showGeneralError(getResources().getString(R.string.message_employee_number_length));
            }
        }
        else
        {
            showNoInternetConnectionError();
        }
    }

    private void confirmEmployeeID()
    {
        //Change interface
        txtEmployeeNumberMessage.setVisibility(View.GONE);
        // The message and input become GONE and collapse their space, while the card becomes
        // INVISIBLE and keeps its space in the layout.
        etEmployeeNumber.setVisibility(View.GONE);
        cardViewAddEmployee.setVisibility(View.INVISIBLE);

        txtPinMessage.setVisibility(View.VISIBLE);
        llPinContainer.setVisibility(View.VISIBLE);

        editTextPin1.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the PIN can be typed straight into the newly focused
        // first field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    //endregion

    //region Error Message

    private void showGeneralError(String errorMessage)
    {
        //Show error message
        imgErrorMessage.setImageResource(R.mipmap.ic_warning);
        // Any caller's text is shown in red beside the warning icon.
        txtErrorMessage.setText(errorMessage);
        txtErrorMessage.setTextColor(getResources().getColor(R.color.colorTextRed));

        // The banner's layout animation is loaded and scheduled before it is made visible, then
        // CommonMethods.hideViewDelayed is given the banner.
        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_right);
        cardViewWarningMessageContainer.setLayoutAnimation(animationController);
        cardViewWarningMessageContainer.scheduleLayoutAnimation();
        cardViewWarningMessageContainer.setVisibility(View.VISIBLE);
        CommonMethods.hideViewDelayed(cardViewWarningMessageContainer);
    }

    private void showNoInternetConnectionError()
    {
        //Show error message
        imgErrorMessage.setImageResource(R.mipmap.ic_no_internet);
        // Same banner sequence as showGeneralError, but with a fixed no-internet icon and text.
        txtErrorMessage.setText(getResources().getString(R.string.no_internet));
        txtErrorMessage.setTextColor(getResources().getColor(R.color.colorTextRed));

        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_from_right);
        cardViewWarningMessageContainer.setLayoutAnimation(animationController);
        cardViewWarningMessageContainer.scheduleLayoutAnimation();
        cardViewWarningMessageContainer.setVisibility(View.VISIBLE);
        CommonMethods.hideViewDelayed(cardViewWarningMessageContainer);
    }

    //endregion
}
