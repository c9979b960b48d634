/*
 * Shows and hides one reusable progress dialog for an activity, which outside touches cannot
 * cancel, and skips both actions once the activity is finishing.
 */
package com.galnelix.education.decorate;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressDialogManager {
    Activity activity;
    ProgressDialog waiteDialog;

    public ProgressDialogManager(Activity activity) {
        this.activity = activity;
    }

    public void showWaiteDialog(String message) {
        if (waiteDialog == null) {
            waiteDialog = new ProgressDialog(activity);
            waiteDialog.setCanceledOnTouchOutside(false);
        }
        // The message is updated even when the dialog is already showing.
        waiteDialog.setMessage(message);
        if (!waiteDialog.isShowing() && !activity.isFinishing()) {
            waiteDialog.show();
        }
    }

    public void cancelWaiteDialog() {
        if (waiteDialog != null && waiteDialog.isShowing()
                && !activity.isFinishing()) {
            waiteDialog.dismiss();
        }
    }
}
