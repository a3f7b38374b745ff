/*
 * Shows a progress dialog whose cancel button and back key both run the callback given at
 * construction. A showing flag follows the lifecycle: onResume sets it, and onPause and onDismiss
 * clear it. onPause also dismisses the dialog, so it is gone once the screen is paused and is not
 * brought back on resume. onCreateDialog builds the dialog from the dialog_progress_cancel layout,
 * keeps the inflated view in progressView and wires both cancel paths to this fragment.
 */
package app.progressdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import jp.co.brisarix.st4003a.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * キャンセル可能プログレスダイアログ
 * <p>
 * アプリのバックグランド移行時の表示復元に未対応。
 */
public final class CancellableProgressDialog extends DialogFragment {

    /**
     * キャンセルコールバック
     */
    public final Function0<Unit> cancelCallback;

    /**
     * 表示中
     */
    public boolean showing;

    /**
     * プログレスビュー
     */
    public View progressView;

    /**
     * コンストラクタ
     *
     * @param callback キャンセルコールバック
     */
    public CancellableProgressDialog(final Function0<Unit> callback) {
        super();
        // This class never runs the callback itself; BackKeyListener and DialogClickListener
        // invoke it through this field.
        cancelCallback = callback;
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        // Cleared before the superclass runs, so showing is false whichever way the dialog was
        // closed.
        showing = false;
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        if (new StringBuilder("onPause (Show = ").append(showing).append(')').toString() == null) {
            try {
                throw new IllegalArgumentException("MessageがNULL");
            } catch (@NonNull final Exception e) {
            }
        }
        showing = false;
        super.onPause();
        // Dismissed after super.onPause on every pause, so a new dialog has to be shown to see it
        // again.
        dismiss();
    }

    @Override
    public void onResume() {
        if (new StringBuilder("onResume (Show = ").append(showing).append(')').toString() == null) {
            try {
                throw new IllegalArgumentException("MessageがNULL");
            } catch (@NonNull final Exception e) {
            }
        }
        showing = true;
        super.onResume();
    }

    @Override
    public void onStart() {
        if (new StringBuilder("onStart (Show = ").append(showing).append(')').toString() == null) {
            try {
                throw new IllegalArgumentException("MessageがNULL");
            } catch (@NonNull final Exception e) {
            }
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (new StringBuilder("onStop (Show = ").append(showing).append(')').toString() == null) {
            try {
                throw new IllegalArgumentException("MessageがNULL");
            } catch (@NonNull final Exception e) {
            }
        }
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Activity activity = getActivity();
        if (activity != null) {
            // A new Dialog on a black theme replaces the default one; the default is returned only
            // when no activity is attached.
            final Dialog dialogBase = new Dialog(activity, android.R.style.Theme_Black);
            final LayoutInflater layoutInflater = activity.getLayoutInflater();
            progressView = layoutInflater.inflate(R.layout.dialog_progress_cancel, null);
            dialogBase.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final Window window = dialogBase.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.color.transparent);
            }
            // The back key goes to BackKeyListener, which calls cancelCallback on key-down.
            dialogBase.setOnKeyListener(new BackKeyListener(this));
            @Nullable final View view = progressView;
            if (null != view) {
                // A missing or wrong-typed button makes these calls throw; the failure is
                // swallowed, leaving the back key as the only way to cancel.
                try {
                    final AppCompatButton dismissButton = view.findViewById(R.id.dismiss_button);
                    dismissButton.setOnClickListener(new DialogClickListener(this));
                } catch (@NonNull final Exception e) {
                    final String logMessage = "キャンセルボタンの設定に失敗 = " + e.getMessage();
                    try {
                        if (logMessage == null) {
                            throw new IllegalArgumentException("MessageがNULL");
                        }
                    } catch (@NonNull final Exception e2) {
                    }
                }
                final TextView progressText = view.findViewById(R.id.progress_text);
                // The text is emptied and made invisible; INVISIBLE still keeps its space in the
                // layout, unlike GONE.
                progressText.setText("");
                progressText.setVisibility(View.INVISIBLE);
                dialogBase.setContentView(view);
            }
            return dialogBase;
        } else {
            return dialog;
        }
    }
}
