/*
 * Stand-in for com.meizu.update.display.DisplayBase of the Meizu update SDK (vendor library that
 * no registry serves): shows a prompt built from a subclass's DisplayInfo.
 */
package com.meizu.update.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.meizu.update.UpdateInfo;

/**
 * Base of the update component's prompts. display() shows the dialog; the chosen button reaches
 * the DisplayInfo's listener once.
 */
public abstract class DisplayBase {

    protected final Context context;

    protected final UpdateInfo info;

    protected boolean isSilent;

    private String mCustomTitle;

    private String mCustomDescription;

    public DisplayBase(Context context, UpdateInfo info) {
        this.context = context;
        this.info = info;
    }

    public abstract DisplayInfo getDisplayInfo();

    public String getCustomTitle() {
        return mCustomTitle;
    }

    public String getCustomDescription() {
        return mCustomDescription;
    }

    /**
     * A silent display ends without prompting the user further.
     */
    public void setSilent(boolean silent) {
        this.isSilent = silent;
    }

    /**
     * Builds and shows the prompt.
     */
    public void display() {
        final DisplayInfo displayInfo = getDisplayInfo();
        final boolean[] answered = new boolean[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(displayInfo.title);
        StringBuilder message = new StringBuilder();
        if (!TextUtils.isEmpty(displayInfo.subtitle)) {
            message.append(displayInfo.subtitle).append('\n');
        }
        if (!TextUtils.isEmpty(displayInfo.message)) {
            message.append(displayInfo.message);
        }
        builder.setMessage(message);
        builder.setPositiveButton(displayInfo.positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answer(displayInfo, answered, DisplayInfo.SelectedListener.SelectedCode.POSITIVE);
            }
        });
        builder.setNegativeButton(displayInfo.negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answer(displayInfo, answered, DisplayInfo.SelectedListener.SelectedCode.NEGATIVE);
            }
        });
        if (!TextUtils.isEmpty(displayInfo.neutralText)) {
            builder.setNeutralButton(displayInfo.neutralText, null);
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                answer(displayInfo, answered, DisplayInfo.SelectedListener.SelectedCode.CANCELED);
            }
        });
        builder.show();
    }

    private static void answer(DisplayInfo displayInfo, boolean[] answered,
                               DisplayInfo.SelectedListener.SelectedCode code) {
        if (!answered[0] && displayInfo.listener != null) {
            answered[0] = true;
            displayInfo.listener.onSelected(code);
        }
    }
}
