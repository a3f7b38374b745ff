package app.dialogs;

import androidx.fragment.app.FragmentManager;

import app.progressdialog.BasicProgressDialog;

public final class ProgressDialogHelper {

    public static final ProgressDialogHelper instance = null;

    /**
     * One dialog instance is shared by every caller in the process.
     */
    public static final BasicProgressDialog progressDialog = new BasicProgressDialog();

    public static final void showProgressDialog(FragmentManager childFragmentManager) {
        BasicProgressDialog dialog = progressDialog;
        // Visible and not being removed counts as showing, so the dialog is not shown a second
        // time.
        boolean showing = dialog.isVisible() && !dialog.isRemoving();
        if (!showing) {
            dialog.show(childFragmentManager, "ProgressDialog");
        }
    }
}
