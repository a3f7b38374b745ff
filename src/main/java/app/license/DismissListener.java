/*
 * Dismisses whichever dialog it is attached to, through one shared INSTANCE, whatever button index
 * is clicked.
 */
package app.license;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener{
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(final DialogInterface dialog, final int i) {
        dialog.dismiss();
    }

}
