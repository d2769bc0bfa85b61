/*
 * Shows a confirmation dialog for clocking in or out, with its texts chosen by the Actions value
 * given to the constructor. showDialog inflates the layout and looks up the views. setViews fills
 * the title, message and confirm label for the chosen action, and then the buttons are wired. Only
 * the confirm button reports to the listener. The cancel button just closes the dialog, so
 * onCancel is never called from here.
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
import com.dalronor.mobiclock.enums.Actions;
import com.dalronor.mobiclock.interfaces.ConfirmationListerner;

public class ConfirmationTimeClockDialog {

    private final String TAG = ConfirmationTimeClockDialog.class.getSimpleName();

    private Context mContext;
    private Button btnCancel,  btnConfirm;
    private TextView txtMessage, txtTitle;

    private Actions actions;
    private ConfirmationListerner confirmationListerner;

    /**
     * mActions picks the texts shown later: clockIn selects the clock-in strings, and any other
     * value, null included, selects the clock-out strings.
     */
    public ConfirmationTimeClockDialog(Context context, Actions mActions){
        this.mContext = context;
        this.actions = mActions;
    }

    /**
     * A new Dialog is built on each call; the listener may be null, in which case confirm only
     * closes the dialog.
     */
    public void showDialog(ConfirmationListerner mConfirmationListerner) {

        this.confirmationListerner = mConfirmationListerner;

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so only the two buttons can close the dialog.
        dialog.setCancelable(false);
        // setContentView must come before initViews so that the view lookups find this layout's
        // views.
        dialog.setContentView(R.layout.alert_dialog_confirmation_time_clock_ios_style);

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

        // setViews dereferences the title, message and confirm views, so the layout must contain
        // all three ids or showDialog fails.
        txtTitle = dialog.findViewById(R.id.txt_title);
        txtMessage = dialog.findViewById(R.id.txt_message);
        btnCancel = dialog.findViewById(R.id.btn_cancel);
        btnConfirm = dialog.findViewById(R.id.btn_confirm);
    }



    /*
     * Set texts for clock in or clock out
     */
    private void setViews() {
        // Enum identity comparison, so a null action does not throw. For example, Actions.clockIn
        // sets the title and the confirm button to the clock_in string; anything else sets both to
        // clock_out.
        if(actions == Actions.clockIn){
            txtTitle.setText(mContext.getResources().getString(R.string.clock_in));
            txtMessage.setText(mContext.getResources().getString(R.string.message_confirmation_clock_in));
            btnConfirm.setText(mContext.getResources().getString(R.string.clock_in));
        } else {
            txtTitle.setText(mContext.getResources().getString(R.string.clock_out));
            txtMessage.setText(mContext.getResources().getString(R.string.message_confirmation_clock_out));
            btnConfirm.setText(mContext.getResources().getString(R.string.clock_out));
        }
    }

    /*
     * View event listeners.
     */
    private void viewEventListeners(final Dialog dialog) {

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling only closes the dialog; the listener gets no callback for this
                // choice.
                dialog.cancel();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes first, and then onConfirm runs if a listener was given.
                dialog.cancel();
                if (confirmationListerner != null)confirmationListerner.onConfirm();
            }
        });
    }
}
