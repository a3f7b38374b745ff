/*
 * Runs a deferred dialog action posted to a Handler: it either closes a DelayedProgressDialog or
 * creates and shows an alert from a builder. Exceptions from either action are caught, so a
 * failure does not escape into the looper that runs it.
 */
package app.progressdialog;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * 消去/表示ランナ
 */
public final class DismissOrShowRunnable implements Runnable {

    /**
     * The constructor fixes kind: 0 closes a DelayedProgressDialog with dismiss(), 1 builds
     * and shows an alert.
     */
    public final int kind;

    /**
     * Cast by kind in run, so it always holds the type given to the matching constructor.
     */
    public final Object target;

    public DismissOrShowRunnable(final DelayedProgressDialog arg) {
        kind = 0;
        target = arg;
    }

    public DismissOrShowRunnable(final AlertDialog.Builder arg) {
        kind = 1;
        target = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // dismiss commits a fragment transaction, which throws if the activity has already
                // saved its state; that error is caught here.
                try {
                    ((DialogFragment) target).dismiss();
                } catch (@NonNull final Exception e) {
                    try {
                        if (e.getMessage() == null) {
                            throw new IllegalArgumentException("MessageがNULL");
                        }
                    } catch (@NonNull final Exception e2) {
                    }
                }
                return;
            default:
                try {
                    ((AlertDialog.Builder) target).create().show();
                } catch (final Exception e) {
                    if ("safeShow 表示に失敗 : ".concat(String.valueOf(e.getMessage())) == null) {
                        try {
                            throw new IllegalArgumentException("MessageがNULL");
                        } catch (@NonNull final Exception e2) {
                        }
                    }
                }
        }
    }
}
