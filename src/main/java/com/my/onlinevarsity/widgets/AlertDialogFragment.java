/*
 * Builds an AlertDialog from string arguments and forwards button taps to a DialogListener set
 * from outside.
 */
package com.my.onlinevarsity.widgets;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message dialog with the arguments TITLE, MESSAGE, POSITIVE_TEXT and NEGATIVE_TEXT; its buttons
 * reach the DialogListener as 1 (positive) and 2 (negative).
 */
public class AlertDialogFragment extends DialogFragment {

    public static final int BUTTON_POSITIVE = 1;
    public static final int BUTTON_NEGATIVE = 2;

    private DialogListener listener;

    public void setOnButtonClickListener(DialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments an empty Bundle is used, so every text is null and the dialog has no
        // title, message or buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("TITLE"))
                .setMessage(args.getString("MESSAGE"));
        // A button appears only when its text is given; e.g. with only POSITIVE_TEXT there is a
        // single button, reporting 1.
        if (args.getString("POSITIVE_TEXT") != null) {
            builder.setPositiveButton(args.getString("POSITIVE_TEXT"), (dialog, which) -> click(BUTTON_POSITIVE));
        }
        if (args.getString("NEGATIVE_TEXT") != null) {
            builder.setNegativeButton(args.getString("NEGATIVE_TEXT"), (dialog, which) -> click(BUTTON_NEGATIVE));
        }
        return builder.create();
    }

    private void click(int button) {
        if (listener != null) {
            // The first argument is always 0. The listener lives only in this field, so a dialog
            // the system recreates has none until it is set again, and taps then do nothing.
            listener.onDialogClick(0, button);
        }
    }
}
