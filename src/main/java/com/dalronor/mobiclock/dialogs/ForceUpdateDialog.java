/*
 * Shows a non-cancelable dialog with one continue button, whose click closes the dialog and then
 * calls onOkPressed on the stored listener. Unlike the other dialogs here, the window background
 * is left at its default rather than made transparent, and all texts come from the layout.
 */
package com.dalronor.mobiclock.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dalronor.mobiclock.R;
import com.dalronor.mobiclock.interfaces.OkCancelListener;

public class ForceUpdateDialog {

    private final String TAG = ForceUpdateDialog.class.getSimpleName();

    private Context mContext;
    private Button btnContinue;
    private OkCancelListener okCancelListener;

    public ForceUpdateDialog(Context context){
        this.mContext = context;
    }

    /**
     * The listener may be null; the button then only closes the dialog.
     */
    public void showDialog(OkCancelListener mOkCancelListener) {
        this.okCancelListener = mOkCancelListener;

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelable off, back presses and outside taps do nothing, so the continue button is
        // the only exit this code provides.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog_force_update);

        // Initialize views
        initViews(dialog);

        // Set view according this one
        setViews();

        // View Event Listeners
        viewEventListeners(dialog);

        dialog.show();
    }

    /*
     * Initialize views defined in xml file
     */
    private void initViews(Dialog dialog) {
       // The continue button is found under the btn_confirm id, so the layout must use that id or
       // the listener setup fails with a null reference.
       btnContinue = dialog.findViewById(R.id.btn_confirm);
    }

    /*
     * View event listeners.
     */
    private void viewEventListeners(final Dialog dialog) {
        btnContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog closes before onOkPressed runs.
                dialog.cancel();

                if(okCancelListener != null){
                    okCancelListener.onOkPressed();
                }
            }
        });
    }

    /*
     * Texts come from the layout; nothing to set here.
     */
    private void setViews() {
    }
}
