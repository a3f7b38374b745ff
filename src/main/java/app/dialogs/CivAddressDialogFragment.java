/*
 * Dialog that lets the user set a one-byte address as two hexadecimal digits, one NumberPicker
 * each. newInstance puts the serial, default address and radio name in the arguments, and
 * onCreateDialog reads them and builds the view. onResume loads the address stored for the serial,
 * or else the default, into the pickers and hooks the OK button to DialogClickListener. When the
 * dialog is dismissed, onChosenAddress receives currentCivAddress, or null after the cancel
 * button.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.progressdialog.DialogClickListener;

import jp.co.brisarix.st4003a.CivAddressType;
import jp.co.brisarix.st4003a.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CivAddressDialogFragment extends DialogFragment {
    public static final int INITIAL_FLAG = 0;
    /**
     * Set only by CancelClickListener, and it decides whether onDismiss reports an address or
     * null.
     */
    public boolean cancelled;
    /**
     * May stay null, in which case dismissal reports nothing.
     */
    public Function1<? super Byte, Unit> onChosenAddress;
    public byte currentCivAddress;
    public byte defaultCivAddress;
    /**
     * Kept so onResume can reach the positive button.
     */
    public AlertDialog dialog;
    public String radioName = "";
    public NumberPicker leftPicker;
    public NumberPicker rightPicker;
    /**
     * Null when no serial was passed; onResume then skips the store lookup.
     */
    public String serialKey;

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The builder is used even when no activity is attached, and the dialog then has no custom
        // view or buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        Activity activity = this.getActivity();
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            if (inflater != null) {
                View view = inflater.inflate(R.layout.dialog_civaddress, null);
                Bundle arguments = this.getArguments();
                if (arguments != null) {
                    // Keys missing from the bundle fall back to null, zero and the empty string.
                    this.serialKey = arguments.getString("SerialKey", null);
                    this.defaultCivAddress = arguments.getByte("DefaultCivAddressKey", (byte) 0);
                    this.radioName = arguments.getString("RadioName", "");
                }

                TextView message = view.findViewById(R.id.textView);
                String format = this.getString(R.string.civ_dialog_message);
                // radioName fills the placeholder in the message format.
                String text = String.format(format, this.radioName);
                message.setText(text);
                this.leftPicker = view.findViewById(R.id.numberPickerLeft);
                NumberPicker picker = this.leftPicker;
                if (picker != null) {
                    // The left picker stops at D, index 13, so E and F cannot be chosen as the
                    // upper digit.
                    String[] digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D"};
                    picker.setMinValue(0);
                    picker.setMaxValue(13);
                    picker.setDisplayedValues(digits);
                }

                this.rightPicker = view.findViewById(R.id.numberPickerRight);
                picker = this.rightPicker;
                if (picker != null) {
                    String[] digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
                    picker.setMinValue(0);
                    picker.setMaxValue(15);
                    picker.setDisplayedValues(digits);
                }

                // The positive button gets no listener here. onResume sets one on the Button itself,
                // which replaces the builder's auto-dismissing handler.
                builder.setView(view).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
            }
        }

        AlertDialog alertDialog = builder.create();
        // A touch outside the dialog does not close it.
        alertDialog.setCanceledOnTouchOutside(false);
        this.dialog = alertDialog;
        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so the pickers are reset to the stored value each time the
        // fragment comes back.
        Byte storedCivAddress = this.serialKey != null ? CivAddressType.store.findCivAddress(this.serialKey) : null;
        this.currentCivAddress = storedCivAddress != null ? storedCivAddress : this.defaultCivAddress;
        this.showCivAddress(this.currentCivAddress);
        AlertDialog dialog = this.dialog;
        // getButton returns the button only once the dialog has been created, which is the case by
        // onResume; the null check covers a missing dialog.
        Button positiveButton = dialog != null ? dialog.getButton(AlertDialog.BUTTON_POSITIVE) : null;
        DialogClickListener listener = new DialogClickListener(this);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(listener);
        }
    }

    /**
     * Values travel in the arguments bundle and are read back in onCreateDialog.
     */
    public static final CivAddressDialogFragment newInstance(String serial, byte defaultCivAddress, String radioName) {
        CivAddressDialogFragment fragment = new CivAddressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("SerialKey", serial);
        bundle.putByte("DefaultCivAddressKey", defaultCivAddress);
        bundle.putString("RadioName", radioName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Function1<? super Byte, Unit> callback = this.onChosenAddress;
        if (callback != null) {
            // The byte is boxed to Byte, and null signals a cancel.
            callback.invoke(this.cancelled ? null : this.currentCivAddress);
        }
    }

    /**
     * A value outside a picker's range leaves that picker unchanged.
     */
    public final void showCivAddress(byte address) {
        NumberPicker leftPicker = this.leftPicker;
        NumberPicker rightPicker = this.rightPicker;
        // upper and lower hex digit of the address
        int leftValue = (address & 240) / 16;
        // For 0x94 this gives 9 and 4. For a negative byte such as 0xA4, the 240 mask drops the
        // sign-extended bits, giving 10 and 4.
        int rightValue = address & 15;
        if (leftPicker != null && rightPicker != null) {
            // For example, 0xE0 gives 14, above the left maximum of 13, so the left picker keeps
            // its value.
            if (leftPicker.getMinValue() <= leftValue && leftValue <= leftPicker.getMaxValue()) {
                leftPicker.setValue(leftValue);
            }

            if (rightPicker.getMinValue() <= rightValue && rightValue <= rightPicker.getMaxValue()) {
                rightPicker.setValue(rightValue);
            }
        }
    }
}
