package com.quadato.datamigration.ui;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Confirmation dialog of the migration screens: a message and up to three buttons, each added with
 * the DialogInterface button constant it stands for.
 */
public class ConfirmDialog extends BaseDialog {

    public ConfirmDialog(Context context) {
        super(context);
    }

    /**
     * Sets the text shown in the body of the dialog.
     */
    public void setMessageText(String message) {
        setMessage(message);
    }

    /**
     * Adds a button; which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL and
     * is passed back to the listener on a tap.
     */
    public void addButton(int which, String text, DialogInterface.OnClickListener listener) {
        setButton(which, text, listener);
    }
}
