package app.dialogs;

import android.view.View;

import androidx.fragment.app.c0_2;
import androidx.fragment.app.z_2;

import app.progressdialog.BasicProgressDialog;

public final class ProgressDialogHelper {

    public static final ProgressDialogHelper instance = null;

    /**
     * One dialog instance is shared by every caller in the process.
     */
    public static final BasicProgressDialog progressState = new BasicProgressDialog();

    public static final void showProgressDialog(c0_2 childFragmentManager) {
        BasicProgressDialog dialog = progressState;
        z_2 host = dialog.w;
        boolean visible;
        View view;
        if (host != null && dialog.o && !dialog.C && (view = dialog.I) != null && view.getWindowToken() != null
                && dialog.I.getVisibility() == View.VISIBLE) {
            visible = true;
        } else {
            visible = false;
        }

        // Attached, on screen, visible and with p unset counts as showing, so the dialog is not
        // shown a second time.
        boolean showing = visible && !dialog.p;
        if (!showing) {
            dialog.m0(childFragmentManager, "ProgressDialog");
        }
    }
}
