/*
 * Builds and shows a modal confirmation dialog for deleting an employee, with all texts taken from
 * its layout. showDialog stores the listener, inflates the layout, looks up the views, wires both
 * buttons and then shows the dialog. Each button closes the dialog first and then tells the
 * listener which choice was made. Every showDialog call builds a new Dialog and overwrites the
 * view and listener fields, so those fields always refer to the most recent dialog.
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

public class ConfirmationDeleteEmployeeDialog {

    private final String TAG = ConfirmationDeleteEmployeeDialog.class.getSimpleName();

    private Context mContext;
    private Button btnCancel,  btnConfirm;
    private TextView txtMessage, txtTitle;
    private ConfirmationListerner confirmationListerner;

    /**
     * The context is kept and used to build every Dialog in showDialog, so it must be one that can
     * show a window.
     */
    public ConfirmationDeleteEmployeeDialog(Context context){
        this.mContext = context;
    }

    /**
     * The listener may be null; the buttons then only close the dialog without reporting anything.
     */
    public void showDialog(ConfirmationListerner mConfirmationListerner) {

        this.confirmationListerner = mConfirmationListerner;

        final Dialog dialog = new Dialog(mContext);
        // Window features must be requested before setContentView, or Android throws at runtime.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot dismiss the dialog, so it closes only through the
        // two buttons, and the listener hears of every outcome.
        dialog.setCancelable(false);
        // The content must be set before initViews, because findViewById searches this layout and
        // would return null without it.
        dialog.setContentView(R.layout.alert_dialog_confirmation_delete_employee_ios_style);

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

        // findViewById returns null for an id the layout lacks; both buttons are dereferenced in
        // viewEventListeners, so the layout must contain them.
        txtTitle = dialog.findViewById(R.id.txt_title);
        txtMessage = dialog.findViewById(R.id.txt_message);
        btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnConfirm = dialog.findViewById(R.id.btn_confirm);
    }

    /*
     * View event listeners.
     */
    private void viewEventListeners(final Dialog dialog) {

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is closed before onCancel runs, so whatever the listener does next
                // happens with the dialog already going away.
                dialog.cancel();
                if (confirmationListerner != null) confirmationListerner.onCancel();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This mirrors the cancel button but reports onConfirm instead.
                dialog.cancel();
                if (confirmationListerner != null)confirmationListerner.onConfirm();
            }
        });
    }

    /*
     * Texts come from the layout; nothing to set here.
     */
    private void setViews() {
    }
}
