package app.dialogs;

import android.app.Dialog;

import jp.co.brisarix.st4003a.MainActivity;

/**
 * Action 0 replaces any showing alert with the progress dialog. Every other value shows the
 * connect result instead.
 */
public final class DialogRunnable implements Runnable {
    public final MainActivity activity;

    public final int action;

    public DialogRunnable(MainActivity activity, int action) {
        this.action = action;
        switch (action) {
            case 1: {
                this.activity = activity;
                break;
            }
            case 2: {
                this.activity = activity;
                break;
            }
            default:
                this.activity = activity;
        }
    }

    @Override
    public final void run() {
        if (action != 0) {
            MainActivity.InitAndConnectUsbTask.showConnectResult(this.activity);
        } else {
            MainActivity result = this.activity;
            Dialog shownDialog = result.alertDialog;
            // The visible alert is cancelled first, so it is not left open beside the progress
            // dialog.
            if (shownDialog != null && shownDialog.isShowing()) {
                Dialog current = result.alertDialog;
                if (current != null) {
                    current.cancel();
                }
            }

            // FLAG_KEEP_SCREEN_ON
            result.getWindow().addFlags(128);
            result.progressDialog.show(result.getSupportFragmentManager(), "ProgressDialog");
        }
    }
}
