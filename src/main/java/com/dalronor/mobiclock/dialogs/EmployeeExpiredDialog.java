/*
 * Shows a single-button notice that an employee has expired, reusing the employee-disabled layout
 * but always overwriting its title and message with the expired strings. showDialog stores the
 * listener, inflates the layout, looks up the views, sets the texts, wires the confirm button and
 * shows the dialog. The dialog cannot be dismissed by back or outside taps, and pressing confirm
 * closes it and then calls onConfirm.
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

public class EmployeeExpiredDialog {

    private final String TAG = EmployeeExpiredDialog.class.getSimpleName();

    private Context mContext;
    private Button btnCancel,  btnConfirm;
    private TextView txtMessage, txtTitle;
    private ConfirmationListerner confirmationListerner;

    /**
     * The context builds each Dialog and supplies the expired string resources.
     */
    public EmployeeExpiredDialog(Context context){
        this.mContext = context;
    }

    public void showDialog(ConfirmationListerner mConfirmationListerner) {

        this.confirmationListerner = mConfirmationListerner;

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        // This is the same layout EmployeeDisabledDialog uses, so it must keep the title, message
        // and confirm ids that this class reads.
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

        txtTitle = dialog.findViewById(R.id.txt_title);
        txtMessage = dialog.findViewById(R.id.txt_message);
        btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnConfirm = dialog.findViewById(R.id.btn_confirm);
    }


    /*
     * Set expired texts
     */
    private void setViews() {
        // These texts replace the layout's defaults on every show, unlike EmployeeDisabledDialog,
        // which replaces them only when blocked.
        txtTitle.setText(mContext.getResources().getString(R.string.expired));
        txtMessage.setText(mContext.getResources().getString(R.string.expired_message));
    }

    /*
     * View event listeners.
     */
    private void viewEventListeners(final Dialog dialog) {

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing happens before the callback, and with a null listener the click only
                // closes the dialog.
                dialog.cancel();
                if (confirmationListerner != null)confirmationListerner.onConfirm();
            }
        });
    }
}
