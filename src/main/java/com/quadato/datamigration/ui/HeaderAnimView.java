/*
 * Plays frame-by-frame image sequences: RxJava emits frame indices every 33 ms, the map step loads
 * each drawable off the main thread, and the observer sets it on the main thread. Playback moves
 * through stages held in animationStage. When stage 0 completes, stage 1 starts after 100 ms; when
 * stage 1 completes, stage 2 starts at once; stage 2 repeats while running stays false.
 * stopAnimation clears running and starts playback from the current stage. reset rewinds to stage
 * 0, disposes the current sequence and clears the stage 2 cache, so calling reset then
 * stopAnimation plays all three stages.
 */
package com.quadato.datamigration.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class HeaderAnimView extends AppCompatImageView implements ViewTreeObserver.OnPreDrawListener {
    private Disposable disposable;
    /**
     * Selects which frame array plays (0, 1 or 2); init sets it to 1 and reset sets it to 0.
     */
    private int animationStage;
    /**
     * Read by the stage 2 repeatUntil: a pass repeats while this is false, and the sequence
     * completes once it is true.
     */
    private boolean running = true;
    private Handler handler;
    /**
     * Holds stage 2 drawables keyed by resource id. It is locked because frames load off the main
     * thread while reset clears it on the caller's thread.
     */
    private SparseArray<Drawable> drawableCache = new SparseArray<>();
    /**
     * 23 frame ids.
     */
    private Integer[] stage0Frames = new Integer[]{
            2131623942, 2131623943, 2131623944, 2131623945, 2131623946, 2131623948, 2131623949,
            2131623950, 2131623951, 2131623952, 2131623953, 2131623954, 2131623955, 2131623956,
            2131623957, 2131623959, 2131623960, 2131623961, 2131623962, 2131623963, 2131623964,
            2131623965, 2131623966
    };
    /**
     * 37 ids: 14 leading frames followed by the same 23 ids as stage0Frames.
     */
    private Integer[] stage1Frames = new Integer[]{
            2131623936, 2131623947, 2131623958, 2131623967, 2131623968, 2131623969, 2131623970,
            2131623971, 2131623972, 2131623937, 2131623938, 2131623939, 2131623940, 2131623941,
            2131623942, 2131623943, 2131623944, 2131623945, 2131623946, 2131623948, 2131623949,
            2131623950, 2131623951, 2131623952, 2131623953, 2131623954, 2131623955, 2131623956,
            2131623957, 2131623959, 2131623960, 2131623961, 2131623962, 2131623963, 2131623964,
            2131623965, 2131623966
    };
    /**
     * 28 ids, looped during stage 2.
     */
    private Integer[] stage2Frames = new Integer[]{
            2131623973, 2131623974, 2131623975, 2131623976, 2131623977, 2131623978, 2131623979,
            2131623980, 2131623981, 2131623982, 2131623983, 2131623984, 2131623985, 2131623986,
            2131623987, 2131623988, 2131623989, 2131623990, 2131623991, 2131623992, 2131623993,
            2131623994, 2131623995, 2131623996, 2131623997, 2131623998, 2131623999, 2131624000
    };
    /**
     * Maps a frame index to a drawable for the current stage; animationStage is read when each
     * frame loads, not fixed when the sequence starts.
     */
    private Function<Long, Drawable> frameLoader = new Function<Long, Drawable>() {
        @Override
        public Drawable apply(Long t) throws Exception {
            final int mStage0FrameId;
            if (animationStage == 0) {
                mStage0FrameId = stage0Frames[t.intValue()];
            } else if (animationStage == 1) {
                mStage0FrameId = stage1Frames[t.intValue()];
            } else {
                mStage0FrameId = stage2Frames[t.intValue()];
            }
            Drawable drawable;

            // 第三阶段的帧会循环播放, 缓存起来
            if (animationStage <= 1) {
                drawable = getResources().getDrawable(mStage0FrameId, null);
            } else {
                synchronized (drawableCache) {
                    drawable = drawableCache.get(stage2Frames[t.intValue()]);
                    if (drawable == null) {
                        drawable = getResources().getDrawable(mStage0FrameId, null);
                        drawableCache.put(stage2Frames[t.intValue()], drawable);
                    }
                }
            }

            return drawable;
        }
    };
    private Observer<Drawable> frameObserver = new Observer<Drawable>() {
        @Override
        public void onComplete() {
            MzLog.debugWithTag("HeaderAnimView", " onComplete mAnimationStage " + animationStage);
            if (animationStage >= 2) return;
            animationStage++;
            // The move from stage 0 to stage 1 waits 100 ms on the handler; the move from stage 1
            // to stage 2 starts at once.
            if (animationStage == 1) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runAnimation();
                    }
                }, 100);
            } else if (animationStage == 2) {
                runAnimation();
            }
        }

        @Override
        public void onError(Throwable error) {
        }

        @Override
        public void onSubscribe(Disposable d) {
            // Kept so reset can dispose the sequence in progress; disposing also stops the stage
            // chain, since onComplete then never fires.
            disposable = d;
        }

        @Override
        public void onNext(Drawable t) {
            // Null frames are skipped, which leaves the previous image showing.
            if (t != null) {
                setImageDrawable(t);
            }
        }

    };

    public HeaderAnimView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public HeaderAnimView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    private void init() {
        // The handler is bound to the constructing thread and supplies the 100 ms delay before
        // stage 1.
        handler = new Handler();
        // Starts at stage 1; within this class nothing plays until stopAnimation calls
        // runAnimation.
        animationStage = 1;
        running = true;
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    public boolean onPreDraw() {
        // Unregisters on the first pre-draw pass and returns true so that frame still draws.
        getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }

    private void runAnimation() {
        MzLog.debugWithTag("HeaderAnimView", "runAnimation mAnimationStage " + animationStage);
        if (animationStage == 0) {
            // intervalRange emits 0 to n-1, starting at once and then one every 33 ms (about 30
            // frames a second); stage 0's 23 frames finish emitting after about 726 ms.
            Observable.intervalRange(0L, stage0Frames.length, 0L, 33L, TimeUnit.MILLISECONDS)
                    .map(frameLoader)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(frameObserver);
        } else if (animationStage == 1) {
            Observable.intervalRange(0L, stage1Frames.length, 0L, 33L, TimeUnit.MILLISECONDS)
                    .map(frameLoader)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(frameObserver);
        } else if (animationStage == 2) {
            // repeatUntil resubscribes after each 28-frame pass while running is false; when a
            // pass ends with running true, the stream completes.
            Observable.intervalRange(0L, stage2Frames.length, 0L, 33L, TimeUnit.MILLISECONDS)
                    .repeatUntil(new BooleanSupplier() {
                        @Override
                        public boolean getAsBoolean() throws Exception {
                            return running;
                        }
                    })
                    .map(frameLoader)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(frameObserver);
        }
    }

    public void stopAnimation() {
        running = false;
        // When SystemUtils.isCustOs() is true, a single fixed drawable replaces the animation.
        if (SystemUtils.isCustOs()) {
            setImageDrawable(getResources().getDrawable(2131230925, null));
        } else {
            // Plays from the current stage with running false, so stage 2 keeps looping once it is
            // reached.
            runAnimation();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void reset() {
        running = true;
        animationStage = 0;
        // Disposing stops the current stage without calling onComplete, so the chain does not
        // advance.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        if (drawableCache != null) {
            synchronized (drawableCache) {
                // The cache is emptied under the same lock the frame loader uses.
                drawableCache.clear();
            }
        }
    }
}
