package com.dalronor.mobiclock.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.dalronor.mobiclock.R;

/**
 * Modal loader shown while a request or a punch is waiting; back and outside taps do not close
 * it, only hideDialog does.
 */
public class CustomLoaderDialog {

    private final String TAG = CustomLoaderDialog.class.getSimpleName();

    private Context mContext;
    private Dialog dialog;

    /**
     * The context has to be able to host a window, such as an Activity, or show fails.
     */
    public CustomLoaderDialog(Context context) {
        this.mContext = context;
    }

    /**
     * A call while the loader is already visible is ignored, so repeated requests never stack
     * loaders. Otherwise a fresh Dialog replaces the old reference.
     */
    public void showDialog() {
        if (isShowing())
            return;

        dialog = new Dialog(mContext);
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog_custom_loader);

        // Set transparent background for dialog
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
    }

    public void hideDialog() {
        // Does nothing if showDialog never ran. After a dismiss, isShowing reports false.
        if (dialog != null)
            dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
