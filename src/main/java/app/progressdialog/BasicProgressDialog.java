/*
 * Shows a full-screen progress dialog from the dialog_progress layout, black-themed, untitled and
 * with a transparent window, and closes it on request. onCreateDialog builds this dialog only when
 * an activity is attached; stop and onLoadFinished both close it.
 */
package app.progressdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import jp.co.brisarix.st4003a.R;

/**
 * シンプルプログレスダイアログ
 */
public final class BasicProgressDialog extends DialogFragment {

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        // The default dialog is returned only when no activity is attached.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Activity activity = getActivity();
        if (activity != null) {
            final Dialog dialogBase = new Dialog(activity, android.R.style.Theme_Black);
            @NonNull final LayoutInflater layoutInflater = activity.getLayoutInflater();
            @NonNull final View view = layoutInflater.inflate(R.layout.dialog_progress, null);
            // Must run before setContentView; requesting a window feature after content has been
            // added throws.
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

    /**
     * Dismisses this dialog; nothing happens when it is not shown.
     */
    public void stop() {
        // Only an added fragment is dismissed; the state-loss variant does not throw after the
        // activity has saved its state.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * The page has loaded: the progress dialog is dismissed.
     */
    public void onLoadFinished() {
        stop();
    }
}
