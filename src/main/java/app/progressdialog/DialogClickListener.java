/*
 * Handles a click for one of three owners, chosen by the constructor used. For a
 * CancellableProgressDialog it runs the cancel callback; for a MainActivity it calls
 * startSetDateAndTime. For a CivAddressDialogFragment it joins the two picker values into one
 * address byte and rejects 0 with an error alert, restoring the old value. Any other byte is
 * stored in the store's shared preferences under a key made from serialKey, and then the fragment
 * is dismissed.
 */
package app.progressdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import androidx.annotation.NonNull;

import app.dialogs.CivAddressDialogFragment;

import java.util.regex.Pattern;

import jp.co.brisarix.st4003a.CivAddressType;
import jp.co.brisarix.st4003a.MainActivity;
import jp.co.brisarix.st4003a.R;

/**
 * クリックリスナ
 */
public final class DialogClickListener implements View.OnClickListener {

    /**
     * 0 for the cancellable dialog, 1 for the address fragment, 2 for MainActivity; onClick casts
     * target by this value, so the two fields stay paired exactly as the constructors set them.
     */
    public final int kind;

    public final Object target;

    public DialogClickListener(final CancellableProgressDialog arg) {
        kind = 0;
        target = arg;
    }

    public DialogClickListener(final MainActivity arg) {
        kind = 2;
        target = arg;
    }

    public DialogClickListener(final CivAddressDialogFragment arg) {
        kind = 1;
        target = arg;
    }

    @Override
    public void onClick(final View view) {
        switch (kind) {
            case 0:
                ((CancellableProgressDialog) target).cancelCallback.invoke();
                return;
            case 1:
                final CivAddressDialogFragment owner = (CivAddressDialogFragment) target;
                // If a picker or its value is missing, nothing is stored and execution falls
                // through to dismiss().
                if (owner.leftPicker != null) {
                    final Integer left = owner.leftPicker.getValue();
                    if (owner.rightPicker != null) {
                        final Integer right = owner.rightPicker.getValue();
                        if (left != null && right != null) {
                            // The left picker gives the high hex digit and the right the low one:
                            // left 10 and right 4 give 0xA4, which is 164. The mask keeps the low
                            // 8 bits, so a sum of 256 also becomes 0 and is rejected.
                            final int leftPart = 0x10 * left;
                            final int rightPart = right;
                            final int target = (leftPart + rightPart) & 0xFF;
                            final String addressLog = String.format("転送設定ダイアログ - CI-Vアドレス = %02X", (byte) target);
                            if (target == 0) {
                                // 0 は無効なアドレスのためエラー表示して元の値に戻す
                                final AlertDialog dialog = owner.dialog;
                                // Without a dialog or owner activity the error cannot be shown.
                                // The click is then ignored and dismiss is not called.
                                if (dialog == null) {
                                    return;
                                }
                                final Activity activity = dialog.getOwnerActivity();
                                if (activity == null) {
                                    return;
                                }
                                new AlertDialog.Builder(activity)
                                        .setMessage(R.string.civ_dialog_error_message)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create().show();
                                // Puts the pickers back to currentCivAddress and returns without
                                // dismiss, so the dialog stays open.
                                owner.showCivAddress(owner.currentCivAddress);
                                return;
                            } else if (owner.serialKey != null) {
                                final CivAddressType.CivAddressStore dataStore = CivAddressType.store;
                                final Byte value = (byte) target;
                                final String key = owner.serialKey;
                                final CivAddressType type = CivAddressType.ManualCivAddress;
                                final String pattern = "[^0-9A-Za-z]";
                                final Pattern compile = Pattern.compile(pattern);
                                // Every character outside 0-9, A-Z and a-z is removed: a key of
                                // AB-12:3 gives CIV_AB123.
                                final String shrunk = compile.matcher(key).replaceAll("");
                                final String preferenceKey = String.format("CIV_%s", shrunk);

                                // The byte is signed, so 0xA4 is held as -92; masking with 0xFF
                                // turns it back into 164 before it is stored.
                                final Integer formedValue = value == null ? 0 : (value & 0xFF);
                                final String logMessage = "set (value = " + formedValue + ", key = " + preferenceKey + ")";
                                try {
                                    if (logMessage == null) {
                                        throw new IllegalArgumentException("MessageがNULL");
                                    }
                                } catch (@NonNull final Exception e) {
                                }
                                final SharedPreferences.Editor editor = dataStore.getPreferences().edit();
                                // apply updates the in-memory preferences at once and writes to
                                // disk in the background.
                                editor.putInt(preferenceKey, formedValue).apply();

                                final String logMessage2 = "setManualCivAddress : " + preferenceKey + " <- " + shrunk + " <- " + String.format("%02X", value);
                                try {
                                    if (logMessage2 == null) {
                                        throw new IllegalArgumentException("MessageがNULL");
                                    }
                                } catch (@NonNull final Exception e) {
                                }
                            }
                        }
                    }
                }
                // Reached after a store, and also when a picker, a picker value or serialKey is
                // missing.
                owner.dismiss();
                return;
            // Any kind other than 0 and 1; only the MainActivity constructor sets such a value, 2.
            default:
                ((MainActivity) target).startSetDateAndTime();
        }
    }
}
