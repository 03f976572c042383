/*
 * Stand-in for the Flyme appcompat permission dialog builder (vendor library that no registry
 * serves), under the name the tree calls it by: p_2, with its listener h_2.
 */
package flyme.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import flyme.support.v7.appcompat.R;

/**
 * Asks the user to allow a set of permissions, each with its description, optionally with an
 * "always allow" box. The answer goes to the h_2 listener.
 */
public class p_2 {

    private final Context mContext;
    private CharSequence mName;
    private String[] mPermissions;
    private String[] mDescriptions;
    private h_2 mListener;
    private boolean mAlwaysAllowShown = true;

    public p_2(Context context) {
        mContext = context;
    }

    /** setAppName: the name heading the request */
    public p_2 i(String name) {
        mName = name;
        return this;
    }

    /** setPermissions: permission names and their descriptions, paired by index */
    public p_2 o(String[] permissions, String[] descriptions) {
        mPermissions = permissions;
        mDescriptions = descriptions;
        return this;
    }

    /** setOnPermissionListener */
    public p_2 n(h_2 listener) {
        mListener = listener;
        return this;
    }

    /** setAlwaysAllowShown: whether the "always allow" box is offered */
    public p_2 t(boolean shown) {
        mAlwaysAllowShown = shown;
        return this;
    }

    /** create */
    public AlertDialog e() {
        StringBuilder message = new StringBuilder();
        int count = mDescriptions != null ? mDescriptions.length
                : (mPermissions != null ? mPermissions.length : 0);
        for (int i = 0; i < count; i++) {
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append("\u2022 ").append(mDescriptions != null ? mDescriptions[i] : mPermissions[i]);
        }
        final AlertDialog dialog = new AlertDialog(mContext);
        if (mName != null) {
            dialog.setTitle(mName);
        }
        dialog.setMessage(message);
        final CheckBox alwaysAllow = new CheckBox(mContext);
        alwaysAllow.setText(R.string.mz_permission_always_allow);
        if (mAlwaysAllowShown) {
            LinearLayout holder = new LinearLayout(mContext);
            int padding = Math.round(20 * mContext.getResources().getDisplayMetrics().density);
            holder.setPadding(padding, 0, padding, 0);
            holder.addView(alwaysAllow);
            dialog.setView(holder);
        }
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getText(R.string.mz_permission_allow),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(d, alwaysAllow.isChecked(), true);
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getText(R.string.mz_permission_deny),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        answer(d, alwaysAllow.isChecked(), false);
                    }
                });
        dialog.setCancelable(false);
        return dialog;
    }

    private void answer(DialogInterface dialog, boolean alwaysAllow, boolean ok) {
        if (mListener != null) {
            mListener.a(dialog, mAlwaysAllowShown && alwaysAllow, ok);
        }
    }

    /**
     * The user's answer: whether "always allow" was ticked and whether the permissions were
     * allowed.
     */
    public interface h_2 {
        void a(DialogInterface dialog, boolean alwaysAllow, boolean ok);
    }
}
