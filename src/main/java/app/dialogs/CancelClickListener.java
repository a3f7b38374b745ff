/*
 * Handles the address dialog's negative button by marking its fragment as cancelled.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    public final CivAddressDialogFragment owner;

    public CancelClickListener(CivAddressDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CivAddressDialogFragment fragment = this.owner;
        // onDismiss reads this flag and then passes null to the callback instead of an address.
        fragment.cancelled = true;
    }
}
