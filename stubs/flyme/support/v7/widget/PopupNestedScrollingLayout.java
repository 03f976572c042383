/*
 * Stand-in for flyme.support.v7.widget.PopupNestedScrollingLayout of the Flyme appcompat library
 * (vendor library that no registry serves): the sheet of a lite popup, which the user can drag
 * down to dismiss.
 */
package flyme.support.v7.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flyme.support.v7.app.LitePopupCallback;

/**
 * Holds the popup's bar and content, at most the uncollapsible height tall. A downward drag that
 * no scrolling child takes moves the sheet; released past a third of its height it is dismissed,
 * otherwise it springs back.
 */
public class PopupNestedScrollingLayout extends FrameLayout {

    private int mUncollapsibleHeight;
    private LitePopupCallback.PopupProgressListener mListener;
    private final int mTouchSlop;
    private float mDownY;
    private boolean mDragging;

    public PopupNestedScrollingLayout(Context context) {
        this(context, null);
    }

    public PopupNestedScrollingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Caps the sheet's height; 0 or less removes the cap.
     */
    public void setUncollapsibleHeight(int height) {
        mUncollapsibleHeight = height;
        requestLayout();
    }

    public void setOnDismissedListener(LitePopupCallback.PopupProgressListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mUncollapsibleHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int cap = mode == MeasureSpec.UNSPECIFIED ? mUncollapsibleHeight : Math.min(size, mUncollapsibleHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - mDownY;
                if (dy > mTouchSlop && !canScrollUpAt(this, ev.getX(), ev.getY())) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float offset = Math.max(0f, ev.getRawY() - mDownY);
                setTranslationY(offset);
                reportProgress(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                release();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    private void reportProgress(float offset) {
        if (mListener != null && getHeight() > 0) {
            mListener.onDragProgress(offset / getHeight());
        }
    }

    private void release() {
        float offset = getTranslationY();
        if (getHeight() > 0 && offset > getHeight() / 3f) {
            if (mListener != null) {
                mListener.onDismissed(true);
            }
            return;
        }
        ValueAnimator back = ValueAnimator.ofFloat(offset, 0f);
        back.setDuration(200);
        back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setTranslationY(value);
                reportProgress(value);
            }
        });
        back.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mListener != null) {
                    mListener.onDismissCanceled();
                }
            }
        });
        back.start();
    }

    /**
     * True when a view under the point, or one of its parents below this layout, can still
     * scroll towards its top.
     */
    private static boolean canScrollUpAt(ViewGroup group, float x, float y) {
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            float localX = x - child.getLeft() - child.getTranslationX();
            float localY = y - child.getTop() - child.getTranslationY();
            if (localX < 0 || localY < 0 || localX >= child.getWidth() || localY >= child.getHeight()) {
                continue;
            }
            if (child.canScrollVertically(-1)) {
                return true;
            }
            if (child instanceof ViewGroup) {
                return canScrollUpAt((ViewGroup) child, localX + child.getScrollX(), localY + child.getScrollY());
            }
            return false;
        }
        return false;
    }
}
