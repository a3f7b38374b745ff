/*
 * Writes a remaining-time message into the progress dialog's text view and makes that view
 * visible. As a Runnable it can be posted to the main thread, the only thread allowed to change
 * these views.
 */
package app.dialogs;

import android.view.View;
import android.widget.TextView;

import app.progressdialog.CancellableProgressDialog;

import jp.co.brisarix.st4003a.MainActivity;
import jp.co.brisarix.st4003a.R;

public final class ProgressTextRunnable implements Runnable {
    public final MainActivity activity;
    public final long remainingTime;
    public final CancellableProgressDialog progressDialog;

    public ProgressTextRunnable(MainActivity activity, long remainingTime, CancellableProgressDialog progressDialog) {
        this.activity = activity;
        this.remainingTime = remainingTime;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        long remainingTime = this.remainingTime;
        CancellableProgressDialog progressDialog = this.progressDialog;

        String format = activity.getString(R.string.progress_remain);
        // Formatting sits outside the try, so a format string whose placeholder cannot take a long
        // throws out of run. With a %d placeholder, a remaining time of 42 shows as 42 in the
        // text.
        String strMessage = String.format(format, remainingTime);

        if (progressDialog != null) {
            try {
                View dialogView = progressDialog.progressView;
                // This view is null until the dialog has built it, and the update is then skipped.
                if (dialogView != null) {
                    TextView text = dialogView.findViewById(R.id.progress_text);
                    text.setText(strMessage);
                    text.setVisibility(View.VISIBLE);
                }
            } catch (Exception exception) {
                // An exception while setting the text is swallowed, because this block only builds
                // strings, so the text view keeps its previous state.
                if (kotlin.jvm.internal.Intrinsics.stringPlus("\u8868\u793a\u6587\u5b57\u5217\u306e\u8a2d\u5b9a\u306b\u5931\u6557 = ", exception.getMessage()) == null) {
                    try {
                        throw new IllegalArgumentException("Message\u304cNULL");
                    } catch (Exception nullMessage) {
                        nullMessage.getMessage();
                    }
                }
            }
        }
    }
}
