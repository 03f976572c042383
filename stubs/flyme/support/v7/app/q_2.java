/*
 * Stand-in for the Flyme appcompat bottom list dialog (vendor library that no registry serves),
 * under the name the tree calls it by: q_2, with its Builder b_2.
 */
package flyme.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog at the bottom of the window listing actions, optionally with a cancel row.
 */
public class q_2 extends AlertDialog {

    public q_2(Context context) {
        super(context);
    }

    /**
     * Builder: items, each with its own colour, and the icon attribute.
     */
    public static class b_2 {
        private final Context mContext;
        private int mIconAttr;
        private CharSequence[] mItems;
        private DialogInterface.OnClickListener mListener;
        private boolean mShowCancel;
        private ColorStateList[] mColors;

        public b_2(Context context) {
            mContext = context;
        }

        /** setIconAttribute */
        public b_2 k(int iconAttr) {
            mIconAttr = iconAttr;
            return this;
        }

        /**
         * setItems: colors[i] colours item i; the entry after the last item colours the cancel row
         * shown when showCancel is set.
         */
        public b_2 l(CharSequence[] items, DialogInterface.OnClickListener listener, boolean showCancel,
                     ColorStateList[] colors) {
            mItems = items;
            mListener = listener;
            mShowCancel = showCancel;
            mColors = colors;
            return this;
        }

        /** create */
        public q_2 c() {
            final q_2 dialog = new q_2(mContext);
            if (mIconAttr != 0) {
                dialog.setIconAttribute(mIconAttr);
            }
            LinearLayout list = new LinearLayout(mContext);
            list.setOrientation(LinearLayout.VERTICAL);
            int padding = Math.round(16 * mContext.getResources().getDisplayMetrics().density);
            int count = mItems != null ? mItems.length : 0;
            for (int i = 0; i < count; i++) {
                final int which = i;
                TextView row = newRow(mItems[i], i, padding);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onClick(dialog, which);
                        }
                        dialog.dismiss();
                    }
                });
                list.addView(row);
            }
            if (mShowCancel) {
                TextView cancel = newRow(mContext.getText(android.R.string.cancel), count, padding);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                list.addView(cancel);
            }
            dialog.setView(list);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
            }
            return dialog;
        }

        /** show: creates and shows the dialog */
        public q_2 A() {
            q_2 dialog = c();
            dialog.show();
            return dialog;
        }

        private TextView newRow(CharSequence text, int index, int padding) {
            TextView row = new TextView(mContext);
            row.setText(text);
            row.setGravity(Gravity.CENTER);
            row.setPadding(padding, padding, padding, padding);
            if (mColors != null && index < mColors.length && mColors[index] != null) {
                row.setTextColor(mColors[index]);
            }
            return row;
        }
    }
}
