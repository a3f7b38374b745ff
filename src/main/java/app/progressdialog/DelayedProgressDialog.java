/*
 * Shows a non-cancelable progress dialog whose layout comes from layoutResId, and can close it
 * after a delay. dismissDelayed posts a DismissOrShowRunnable holding this fragment to a Handler,
 * which calls dismiss when the delay ends.
 */
package app.progressdialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import jp.co.brisarix.st4003a.R;

/**
 * 遅延プログレスダイアログ
 */
public final class DelayedProgressDialog extends DialogFragment {
    public static final int DEFAULT_STYLE = 0;

    /**
     * レイアウトリソースID
     */
    public int layoutResId;

    /**
     * 消去（遅延対応）
     *
     * @param time 消去までの遅延ミリ秒
     */
    public void dismissDelayed(final long time) {
        try {
            // new Handler() binds to the calling thread's Looper, so the caller needs a thread
            // that has one, normally the main thread; the delay is in milliseconds, and 0 runs the
            // dismiss on the next pass of that looper.
            new Handler().postDelayed(new DismissOrShowRunnable(this), time);
        } catch (@NonNull final Exception e) {
            if (e.getMessage() == null) {
                try {
                    throw new IllegalArgumentException("MessageがNULL");
                } catch (@NonNull final Exception e2) {
                }
            }
            try {
                // A second attempt with the same call; if it also fails, no dismiss is scheduled.
                new Handler().postDelayed(new DismissOrShowRunnable(this), time);
            } catch (@NonNull final Exception e2) {
                if (e2.getMessage() == null) {
                    try {
                        throw new IllegalArgumentException("MessageがNULL");
                    } catch (@NonNull final Exception e3) {
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Activity activity = getActivity();
        if (activity != null) {
            final Dialog dialogBase = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
            final LayoutInflater layoutInflater = activity.getLayoutInflater();
            // layoutResId has to name a layout before the dialog is created; inflate is given no
            // parent, so the root's layout params are not applied.
            @NonNull final View view = layoutInflater.inflate(layoutResId, null, false);
            // Applies to the Dialog object; the fragment's own cancelable setting is a separate
            // flag not touched here.
            dialogBase.setCancelable(false);
            dialogBase.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final Window window = dialogBase.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.color.transparent);
            }
            dialogBase.setContentView(view);
            return dialogBase;
        } else {
            return dialog;
        }
    }
}
