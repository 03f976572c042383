/*
 * Status icon with four looks chosen by setStatus: 0 draws the idle image, LOADING spins the
 * loading image, SUCCESS uncovers the success image from left to right, and NONE (-1) draws the
 * error image. The four images load asynchronously through Picasso, so a state draws nothing until
 * its bitmap arrives and a redraw follows. Two animators feed onDraw through the shared fields
 * rotation and revealProgress, and visibility callbacks stop or restart them as the view is hidden
 * or shown.
 */
package com.quadato.datamigration.backup.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.PathInterpolator;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.utils.AppLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

public class LoadingView extends View {
    private static final String TAG = "LoadingView";

    private static final int LOADING = 1;
    private static final int SUCCESS = 2;
    private static final int NONE = -1;

    private Bitmap idleBitmap;
    private Bitmap loadingBitmap;
    private Bitmap successBitmap;
    private Bitmap errorBitmap;

    private RectF idleRect;
    private RectF successRect;
    private RectF errorRect;

    private Paint clearPaint;

    private final int idleSize;
    private final int successSize;
    /**
     * Starts at 0, so a new view draws the idle image at idleSize until setStatus is called.
     */
    private int status;

    /**
     * Degrees from 0 to 360, written by the loading animator and applied as the canvas rotation in
     * onDraw.
     */
    private Float rotation;
    private ValueAnimator loadingAnimator;

    /**
     * Width in pixels of the success image uncovered from the left, from 0 to successSize;
     * reaching successSize lets onDraw release the animator.
     */
    private float revealProgress;
    private ValueAnimator successAnimator;


    public LoadingView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public LoadingView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        TypedArray arr = context.obtainStyledAttributes(attributeSet, R.styleable.LoadingView);
        // Styled attribute index 1 gives the idle size and index 0 the success size, and each is 0
        // when not set.
        idleSize = (int) arr.getDimension(1, 0);
        successSize = (int) arr.getDimension(0, 0);
        arr.recycle();
        loadBitmaps();
    }

    private ValueAnimator createLoadingAnimator() {
        // One full turn every 1600 ms, repeating.
        ValueAnimator va = ValueAnimator.ofFloat(0, 360);
        va.setDuration(1600);
        va.setInterpolator(new PathInterpolator(0.42f, 0.156f, 0.56f, 0.848f));
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.setRepeatMode(ValueAnimator.RESTART);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                rotation = (Float) valueAnimator.getAnimatedValue();
                // Once the status has left LOADING, the repeat count drops to 0, so the current
                // turn finishes and the animator ends instead of jumping back to 0.
                if (status != LOADING) {
                    valueAnimator.setRepeatCount(0);
                }
                invalidate();
            }
        });
        return va;
    }

    private ValueAnimator createSuccessAnimator() {
        ValueAnimator va = ValueAnimator.ofFloat(0, successSize);
        va.setDuration(1600);
        va.setInterpolator(new PathInterpolator(0.2f, 0, 0, 1));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                revealProgress = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        return va;
    }


    public void startSuccessAnimator() {
        // A running reveal is left alone; otherwise a new animator starts the reveal from 0.
        if (successAnimator != null && successAnimator.isRunning()) {
            return;
        }
        successAnimator = createSuccessAnimator();
        successAnimator.start();
    }

    /**
     * Picasso holds a Target only weakly, so each one is kept here until its load succeeds or
     * fails; without this it could be collected before delivering its bitmap.
     */
    private Set<Target> pendingTargets = new HashSet<>();

    private void loadBitmap(int resId, final BitmapCallback callback) {
        Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                AppLog.logDebugTagged(TAG, "bitmap load failed..");
                pendingTargets.remove(this);
            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // Stores the bitmap, drops the finished target, then redraws so the current state
                // shows the image.
                callback.onBitmapLoaded(bitmap);
                pendingTargets.remove(this);
                invalidate();
            }
        };
        pendingTargets.add(target);

        Picasso.with(getContext()).load(resId).into(target);
    }

    private void loadBitmaps(){
        loadBitmap(R.drawable.prepare_indicator_icon_1, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap obBitmap) {
                idleBitmap = obBitmap;
            }
        });

        loadBitmap(R.drawable.prepare_indicator_icon_3, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap obBitmap) {
                loadingBitmap = obBitmap;
            }
        });

        loadBitmap(R.drawable.backup_complete_success_icon, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap obBitmap) {
                successBitmap = obBitmap;
            }
        });

        loadBitmap(R.drawable.prepare_indicator_icon_2, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap obBitmap) {
                errorBitmap = obBitmap;
            }
        });

        // These are set right after the loads are queued; onDraw checks each bitmap for null
        // because any of them may still be loading.
        rotation = 0f;
        idleRect = new RectF(0, 0, idleSize, idleSize);
        // The error and success looks share the successSize square, and successRect is overwritten
        // on every success draw.
        errorRect = new RectF(0, 0, successSize, successSize);
        successRect = new RectF(errorRect);
        clearPaint=new Paint();
        // White painted over the success image hides the part not yet uncovered; SRC_OVER is plain
        // painting.
        clearPaint.setColor(Color.WHITE);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    private interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    private void onVisibilityState(int visibility) {
        // Only LOADING and SUCCESS have animators to manage, so the idle and error looks ignore
        // visibility.
        if (status == LOADING) {
            if (visibility != VISIBLE) {
                AppLog.logDebugTagged(TAG, "onChange releaseLoading");
                // Stopped first, since releaseLoadingAnimator frees only an animator that is not
                // running (a hidden view kept spinning).
                if (loadingAnimator != null) {
                    loadingAnimator.cancel();
                }
                releaseLoadingAnimator();
            } else {
                // isShown also requires every ancestor to be visible, so a VISIBLE event under a
                // hidden parent does not start the spin.
                if (isShown()) {
                    AppLog.logDebugTagged(TAG, "onChange startLoading");
                    startLoadingAnimator();
                }
            }

        }
        if (status == SUCCESS) {
            if (visibility != VISIBLE) {
                AppLog.logDebugTagged(TAG, "onChange releaseSuccess");
                releaseSuccessAnimator();
            } else {
                if (isShown()) {
                    AppLog.logDebugTagged(TAG, "onChange startSuccess");
                    // A reveal cut short while hidden starts again from 0, while a finished one,
                    // with revealProgress equal to successSize, is not replayed.
                    if (revealProgress < successSize) {
                        startSuccessAnimator();
                    }
                }

            }
        }
    }

    private void releaseLoadingAnimator() {
        if (loadingAnimator != null) {
           // A running animator is left in place with its listeners, so freeing it takes a later
           // call after it stops.
           if (!loadingAnimator.isRunning()) {
                loadingAnimator.cancel();
                loadingAnimator.removeAllListeners();
                loadingAnimator.removeAllUpdateListeners();
                loadingAnimator = null;
                AppLog.logDebugTagged(TAG, ">>>>>>>releaseLoadingAnimator");
            }
        }
    }

    private void releaseSuccessAnimator() {
        if (successAnimator != null) {
            successAnimator.cancel();
            successAnimator.removeAllListeners();
            successAnimator.removeAllUpdateListeners();
            successAnimator = null;
        }
    }

    private void startLoadingAnimator() {
        if (loadingAnimator != null) {
            // Coming back to LOADING while the last turn still runs restores the endless repeat
            // instead of creating a second animator.
            if (loadingAnimator.isRunning()) {
                loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
                return;
            }
        }
        loadingAnimator = createLoadingAnimator();
        loadingAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (status) {
            case LOADING:
                // Rotates about the view centre; rotation is never null here because loadBitmaps
                // sets it to 0 during construction.
                canvas.rotate(rotation.floatValue(), getWidth() / 2, getHeight() / 2);
                if (loadingBitmap != null) {
                    canvas.drawBitmap(loadingBitmap, null, idleRect, null);
                }
                break;
            case SUCCESS:
                releaseLoadingAnimator();
                if (successBitmap != null) {
                    // The success image is centred at its own pixel size, while the covering rect
                    // starts at the view's origin.
                    int left = (getWidth() - successBitmap.getWidth()) / 2;
                    int top = (getHeight() - successBitmap.getHeight()) / 2;
                    canvas.drawBitmap(successBitmap, left, top, null);
                }
                // Draws the cover in its own layer. Example: successSize 100 and revealProgress 40
                // paint white over x 40..100, leaving the left 40 px of the image visible.
                int saveCount = canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null, 31);
                successRect.set(revealProgress, 0, successSize, successSize);
                canvas.drawRect(successRect, clearPaint);
                canvas.restoreToCount(saveCount);
                // revealProgress reaches successSize exactly only at the animator's last value,
                // and after that the animator is released.
                if (revealProgress == successSize) {
                    releaseSuccessAnimator();
                }
                break;
            case -1:
                if (errorBitmap != null) {
                    canvas.drawBitmap(errorBitmap, null, errorRect, null);
                }
                releaseLoadingAnimator();
                break;
            case 0:
                if (idleBitmap != null) {
                    canvas.drawBitmap(idleBitmap, null, idleRect, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // NONE and SUCCESS take the success square, while idle and loading take idleSize;
        // setStatus calls requestLayout so a new size takes effect.
        if (status == SUCCESS || status == NONE) {
            setMeasuredDimension(successSize, successSize);
        } else {
            setMeasuredDimension(idleSize, idleSize);
        }
    }

    @Override
    protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        onVisibilityState(visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // View and window visibility changes share one handler, so hiding the whole window stops
        // the animators just as hiding the view does.
        super.onWindowVisibilityChanged(visibility);
        onVisibilityState(visibility);
    }

    public void setStatus(int updateStatus) {
        status = updateStatus;
        requestLayout();
        if (status == SUCCESS) {
            startSuccessAnimator();
        } else if (status == LOADING) {
            startLoadingAnimator();
        } else {
            // States with no animator, 0 and NONE, only need a redraw.
            invalidate();
        }
    }
}
