/*
 * Stand-in for flyme.support.v7.app.LitePopupActivity of the Flyme appcompat library (vendor
 * library that no registry serves): an activity shown as a sheet rising from the bottom over a
 * dimmed window, animated by the tree's LitePopupAnimator.
 */
package flyme.support.v7.app;

import android.view.View;
import android.view.ViewGroup;

import flyme.support.v7.appcompat.R;

/**
 * Popup activity. finish() first slides the sheet out; dragging the sheet down past the
 * threshold closes it at once.
 */
public class LitePopupActivity extends AppCompatActivity {

    private LitePopupAnimator mPopupAnimator;

    private boolean mDismissed;

    @Override
    int getFlymeDecorLayout() {
        return R.layout.mz_lite_popup_decor;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupPopup();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupPopup();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupPopup();
    }

    private void setupPopup() {
        if (mPopupAnimator == null) {
            mPopupAnimator = new LitePopupAnimator(this);
            mPopupAnimator.setupWindow();
        }
    }

    /**
     * The popup's callback, for adjusting its resting height; null before the content is set.
     */
    public LitePopupCallback u() {
        return mPopupAnimator;
    }

    public void setDismissed(boolean dismissed) {
        mDismissed = dismissed;
    }

    /**
     * The user dragged the sheet away: a dismissal closes the activity without the exit slide.
     */
    public void onPopupDismissed() {
        if (mDismissed) {
            performFinish();
        }
    }

    /**
     * The sheet sprang back after a drag. Nothing to do here; subclasses may react.
     */
    public void onDismissCanceled() {
    }

    /**
     * Plays the exit slide; the activity finishes when it ends.
     */
    public void requestFinish() {
        if (mPopupAnimator != null) {
            mPopupAnimator.playExitAnimation();
        } else {
            performFinish();
        }
    }

    /**
     * Finishes at once, without the exit slide.
     */
    public void performFinish() {
        super.finish();
    }

    @Override
    public void finish() {
        if (mPopupAnimator != null && !isFinishing()) {
            mPopupAnimator.finishPopup();
        } else {
            super.finish();
        }
    }
}
