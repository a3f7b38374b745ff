/*
 * Forwards a back press on a CancellableProgressDialog to its cancel callback.
 */
package app.progressdialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * キーリスナ (Cancellable固有)
 */
public final class BackKeyListener implements DialogInterface.OnKeyListener {

    public final CancellableProgressDialog owner;

    public BackKeyListener(final CancellableProgressDialog arg) {
        owner = arg;
    }

    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent keyEvent) {
        // Only key-down counts, so one press calls the callback once, not again on key-up.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
            owner.cancelCallback.invoke();
        }
        // Returning false lets the dialog's own key handling run too.
        return false;
    }
}
