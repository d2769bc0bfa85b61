/*
 * Shows a non-cancelable notice that GPS is disabled, with texts from its layout and a confirm
 * button that only notifies the listener. Unlike the other dialogs, confirm does not close the
 * window. The dialog is kept in a field so the caller can close it later through closeDialog, for
 * example once the listener's action has run.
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

public class GPSDisabledDialog {

    private final String TAG = GPSDisabledDialog.class.getSimpleName();

    private Context mContext;
    private Button btnCancel,  btnConfirm;
    private TextView txtMessage, txtTitle;
    private ConfirmationListerner confirmationListerner;

    /**
     * Holds the most recently shown dialog; a second showDialog overwrites it, so closeDialog then
     * reaches only the newest one.
     */
    Dialog dialog;

    public GPSDisabledDialog(Context context){
        this.mContext = context;
    }

    public void showDialog(ConfirmationListerner mConfirmationListerner) {

        this.confirmationListerner = mConfirmationListerner;

        // Assigning the field instead of a local is what lets closeDialog reach this dialog later.
        dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, and confirm does not close it, so closeDialog is the way this code
        // closes the window.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog_gps_disabled);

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
        // Only btnConfirm is given a handler, but it is dereferenced there, so the layout must
        // contain that id.
        btnConfirm = dialog.findViewById(R.id.btn_confirm);
    }

    /*
     * Texts come from the layout; nothing to set here.
     */
    private void setViews() {
    }

    /*
     * View event listeners.
     */
    private void viewEventListeners(final Dialog dialog) {

        // With a null listener, a click does nothing and the dialog stays open.
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog stays open until closeDialog() is called
                if (confirmationListerner != null)confirmationListerner.onConfirm();
            }
        });
    }

    /**
     * The null check lets closeDialog be called before any showDialog without failing.
     */
    public void closeDialog() {
        if(dialog != null){
            dialog.cancel();
        }
    }
}
