/*
 * Dialog base class that passes the context straight to the Flyme AlertDialog.
 */
package com.quadato.datamigration.ui;

import android.content.Context;

public class BaseDialog extends flyme.support.v7.app.AlertDialog {
    public BaseDialog(Context context) {
        super(context);
    }
}
