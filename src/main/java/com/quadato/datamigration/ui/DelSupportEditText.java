package com.quadato.datamigration.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * EditText that hands the delete key to a listener. With a listener set, a delete press (from a
 * hardware key or from the soft keyboard) goes to DelKeyEventListener.onDelete() instead of the
 * default editing; without one the field deletes as usual.
 */
public class DelSupportEditText extends EditText {

    /**
     * Told of each delete press; it does the deleting itself.
     */
    public interface DelKeyEventListener {
        void onDelete();
    }

    private DelKeyEventListener delKeyEventListener;

    public DelSupportEditText(Context context) {
        super(context);
    }

    public DelSupportEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DelSupportEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDelKeyEventListener(DelKeyEventListener listener) {
        this.delKeyEventListener = listener;
    }

    private boolean dispatchDelete() {
        if (delKeyEventListener == null) {
            return false;
        }
        delKeyEventListener.onDelete();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && dispatchDelete()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection target = super.onCreateInputConnection(outAttrs);
        if (target == null) {
            return null;
        }
        return new InputConnectionWrapper(target, true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL
                        && dispatchDelete()) {
                    return true;
                }
                return super.sendKeyEvent(event);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Soft keyboards delete one character before the cursor this way.
                if (beforeLength == 1 && afterLength == 0 && dispatchDelete()) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
