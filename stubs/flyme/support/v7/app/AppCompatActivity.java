/*
 * Stand-in for flyme.support.v7.app.AppCompatActivity of the Flyme appcompat library (vendor
 * library that no registry serves). It is an androidx AppCompatActivity underneath (ViewModels,
 * LiveData, fragments and EasyPermissions work as usual); androidx's own action bar is switched
 * off and the tree's WindowActionBar, on the Flyme window decor, is the support action bar.
 */
package flyme.support.v7.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import flyme.support.v7.appcompat.R;

/**
 * Activity with the Flyme window decor: app bar, content frame and split bar. The decor goes in
 * with the first content view (or the first request for the action bar); the activity's own
 * layout then fills the decor's content frame, which carries android.R.id.content.
 */
public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {

    private ViewGroup mFlymeDecor;

    private WindowActionBar mWindowActionBar;

    private boolean mBarHiddenForMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Flyme bar replaces androidx's, which must be refused before any content goes in.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
    }

    /**
     * The decor layout; the lite popup uses its own.
     */
    int getFlymeDecorLayout() {
        return R.layout.mz_action_bar_decor;
    }

    /**
     * Puts the Flyme decor into androidx's content frame once, and hands the content id on to the
     * decor's own frame, so later content views (and fragments on android.R.id.content) land
     * there.
     */
    private void installFlymeDecor() {
        if (mFlymeDecor != null) {
            return;
        }
        View decor = getLayoutInflater().inflate(getFlymeDecorLayout(), null);
        super.setContentView(decor, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((View) decor.getParent()).setId(View.NO_ID);
        mFlymeDecor = (ViewGroup) decor;
        mWindowActionBar = new WindowActionBar(this);
        mWindowActionBar.setWindowTitle(getTitle());
    }

    @Override
    public SupportActionBar getSupportActionBar() {
        if (mWindowActionBar == null && getWindow() != null) {
            installFlymeDecor();
        }
        return mWindowActionBar;
    }

    @Override
    public void setContentView(int layoutResID) {
        installFlymeDecor();
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        installFlymeDecor();
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        installFlymeDecor();
        super.setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        installFlymeDecor();
        super.addContentView(view, params);
    }

    /**
     * Window UI options for the Flyme decor: without the split option the split bar stays hidden.
     */
    public void setUiOptions(int uiOptions) {
        getSupportActionBar().setUiOptions(uiOptions);
    }

    /**
     * An action mode (e.g. a list's multi-choice mode) shows its own bar at the top: the Flyme bar
     * steps aside until the mode ends.
     */
    @Override
    public void onSupportActionModeStarted(androidx.appcompat.view.ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        if (mWindowActionBar != null && mWindowActionBar.isShowing()) {
            mWindowActionBar.hide();
            mBarHiddenForMode = true;
        }
    }

    @Override
    public void onSupportActionModeFinished(androidx.appcompat.view.ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        if (mBarHiddenForMode) {
            mBarHiddenForMode = false;
            mWindowActionBar.show();
        }
    }

    /**
     * The activity title shows in the bar until the bar is given a title of its own.
     */
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mWindowActionBar != null) {
            mWindowActionBar.setWindowTitle(title);
        }
    }
}
