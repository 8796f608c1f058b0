/*
 * Builds the search help dialog in the dark dialog theme; its OK button has no listener of its
 * own, so a tap only dismisses the dialog.
 */
package com.torvetia.android.Frament;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.torvetia.android.R;

/**
 * Tells how to find someone nearby and connect to them; its button closes it.
 */
public class TutorialDialogFragment extends DialogFragment {
    /**
     * The fragment takes no arguments, so a plain constructor call is enough.
     */
    public static TutorialDialogFragment newInstance() {
        return new TutorialDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dark_Dialog)
                .setTitle(R.string.dialog_title_search_help)
                .setMessage(R.string.dialog_message_search_help)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
