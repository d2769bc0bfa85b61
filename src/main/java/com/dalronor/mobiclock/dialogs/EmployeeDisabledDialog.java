/*
 * Shows a single-button notice that an employee cannot proceed, using the layout's own texts
 * unless the constructor flag asks for the login-blocked wording. showDialog stores the listener,
 * inflates the layout, looks up the views, optionally replaces the texts, wires the confirm button
 * and shows the dialog. Pressing confirm closes the dialog and then calls onConfirm. The cancel
 * button is looked up but given no click handler here.
 */
package com.dalronor.mobiclock.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalronor.mobiclock.R;
import com.dalronor.mobiclock.interfaces.ConfirmationListerner;

public class EmployeeDisabledDialog {

    private final String TAG = EmployeeDisabledDialog.class.getSimpleName();

    private Context mContext;
    private Button btnCancel,  btnConfirm;
    private TextView txtMessage, txtTitle;

    private boolean isBlocked;
    private ConfirmationListerner confirmationListerner;

    /**
     * blocked decides the texts: true swaps in the login-blocked title and message, and false
     * keeps whatever the layout defines.
     */
    public EmployeeDisabledDialog(Context context, boolean blocked) {
        this.mContext = context;
        this.isBlocked = blocked;
    }

    public void showDialog(ConfirmationListerner mConfirmationListerner) {

        this.confirmationListerner = mConfirmationListerner;

        final Dialog dialog = new Dialog(mContext);
        // Not cancelable, so the confirm button is the only way this code closes the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // This layout is also used by EmployeeExpiredDialog, so changes to it affect both dialogs.
        dialog.setContentView(R.layout.alert_dialog_employee_disabled);

        // Initialize views
        initViews(dialog);

        // Set view according this one
        setViews();

        // View Event Listeners
        viewEventListeners(dialog);

        // Set transparent background for dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
    }

    /*
     * Initialize views defined in xml file
     */
    private void initViews(Dialog dialog) {

        // setViews and viewEventListeners dereference the title, message and confirm views, so
        // those ids must exist in the layout.
        txtTitle = dialog.findViewById(R.id.txt_title);
        txtMessage = dialog.findViewById(R.id.txt_message);
        btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnConfirm = dialog.findViewById(R.id.btn_confirm);
    }


    /*
     * Set blocked texts when the login is blocked
     */
    private void setViews() {
        // Only the true case writes texts; with false, the strings from the layout XML are shown
        // unchanged.
        if(isBlocked){
            txtTitle.setText(mContext.getResources().getString(R.string.login_blocked));
            txtMessage.setText(mContext.getResources().getString(R.string.login_blocked_message));
        }
    }

    /*
     * View event listeners.
     */
    private void viewEventListeners(final Dialog dialog) {

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes before onConfirm, and a null listener makes the click only
                // close it.
                dialog.cancel();
                if (confirmationListerner != null)confirmationListerner.onConfirm();
            }
        });
    }
}
