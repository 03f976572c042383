/*
 * Stand-in for flyme.support.v7.app.AlertDialog of the Flyme appcompat library (vendor library
 * that no registry serves), on the platform AlertDialog. The Builder's one-letter methods are the
 * names the tree calls.
 */
package flyme.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Flyme alert dialog.
 */
public class AlertDialog extends android.app.AlertDialog {

    public AlertDialog(Context context) {
        super(context);
    }

    public AlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Collects title, message, buttons and single-choice items, then builds the dialog.
     */
    public static class Builder {
        private final Context mContext;
        private final int mTheme;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private boolean mCancelable = true;
        private CharSequence[] mChoiceItems;
        private int mCheckedItem = -1;
        private DialogInterface.OnClickListener mChoiceListener;
        private DialogInterface.OnDismissListener mDismissListener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int themeResId) {
            mContext = context;
            mTheme = themeResId;
        }

        /** create */
        public AlertDialog c() {
            final AlertDialog dialog = new AlertDialog(mContext, mTheme);
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            if (mChoiceItems != null) {
                ListView list = new ListView(mContext);
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                list.setAdapter(new ArrayAdapter<CharSequence>(mContext,
                        android.R.layout.simple_list_item_single_choice, mChoiceItems));
                if (mCheckedItem >= 0) {
                    list.setItemChecked(mCheckedItem, true);
                }
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mChoiceListener != null) {
                            mChoiceListener.onClick(dialog, position);
                        }
                    }
                });
                dialog.setView(list);
            }
            dialog.setCancelable(mCancelable);
            if (mDismissListener != null) {
                dialog.setOnDismissListener(mDismissListener);
            }
            return dialog;
        }

        /** show: creates and shows the dialog */
        public AlertDialog A() {
            AlertDialog dialog = c();
            dialog.show();
            return dialog;
        }

        /** setCancelable */
        public Builder g(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        /** setMessage(int) */
        public Builder m(int messageId) {
            mMessage = mContext.getText(messageId);
            return this;
        }

        /** setMessage(CharSequence) */
        public Builder n(CharSequence message) {
            mMessage = message;
            return this;
        }

        /** setNegativeButton(int, listener) */
        public Builder o(int textId, DialogInterface.OnClickListener listener) {
            return p(mContext.getText(textId), listener);
        }

        /** setNegativeButton(CharSequence, listener) */
        public Builder p(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        /** setOnDismissListener */
        public Builder s(DialogInterface.OnDismissListener listener) {
            mDismissListener = listener;
            return this;
        }

        /** setPositiveButton(int, listener) */
        public Builder u(int textId, DialogInterface.OnClickListener listener) {
            return v(mContext.getText(textId), listener);
        }

        /** setPositiveButton(CharSequence, listener) */
        public Builder v(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        /** setSingleChoiceItems(array resource, checked item, listener) */
        public Builder w(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
            mChoiceItems = mContext.getResources().getTextArray(itemsId);
            mCheckedItem = checkedItem;
            mChoiceListener = listener;
            return this;
        }

        /** setTitle(int) */
        public Builder x(int titleId) {
            mTitle = mContext.getText(titleId);
            return this;
        }

        /** setTitle(CharSequence) */
        public Builder y(CharSequence title) {
            mTitle = title;
            return this;
        }
    }
}
