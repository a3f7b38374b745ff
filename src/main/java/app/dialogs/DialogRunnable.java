/*
 * Runs one of two UI actions on the main activity, chosen by action. A nonzero action shows the
 * connect result; zero closes any showing alert dialog and shows the progress dialog instead.
 */
package app.dialogs;

import android.app.Dialog;
import android.view.WindowManager;

import jp.co.brisarix.st4003a.MainActivity;

public final class DialogRunnable implements Runnable {
    public final MainActivity activity;

    public final int action;

    public DialogRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (action != 0) {
            MainActivity.InitAndConnectUsbTask.showConnectResult(this.activity);
        } else {
            MainActivity activity = this.activity;
            Dialog shownDialog = activity.alertDialog;
            if (shownDialog != null && shownDialog.isShowing()) {
                Dialog current = activity.alertDialog;
                if (current != null) {
                    current.cancel();
                }
            }

            // Keeps the screen on while the progress dialog is up.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            activity.progressDialog.show(activity.getSupportFragmentManager(), "ProgressDialog");
        }
    }
}
