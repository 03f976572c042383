/*
 * Plays a sequence of drawable resources as the background of an ImageView, one every frameDelay
 * milliseconds. Each showFrame call posts a Runnable on the view that draws its frame and then
 * schedules the next index, so the chain runs on the view's message queue rather than in a loop.
 * After the last frame it restarts at 0 when repeat is set and otherwise stops.
 */
package app.ui.frames;

import android.widget.ImageView;

public class FrameAnimation {
    public interface FrameCallback {
    }

    private int frameDelay;
    private int[] frames;
    private ImageView imageView;
    private int lastIndex;
    private boolean paused;
    private boolean repeat;
    private int savedIndex;
    private int state;

    /**
     * frames needs at least one entry, since frame 0 is read; even the first frame appears only
     * after one delay.
     */
    public FrameAnimation(ImageView imageView, int[] frames, int frameDelay, boolean repeat) {
        this.imageView = imageView;
        this.frames = frames;
        this.frameDelay = frameDelay;
        this.lastIndex = frames.length - 1;
        this.repeat = repeat;
        showFrame(0);
    }

    // No callback is ever registered, so this always yields null.
    private FrameCallback getCallback() {
        return null;
    }

    private void showFrame(final int index) {
        this.imageView.postDelayed(new Runnable() {
            public void run() {
                // A paused run stores its pending index in savedIndex, sets state to 4 and
                // schedules nothing, which ends the chain.
                if (FrameAnimation.this.paused) {
                    if (FrameAnimation.this.paused) {
                        FrameAnimation.this.state = 4;
                        FrameAnimation.this.savedIndex = index;
                    }
                    return;
                }
                if (index == 0) {
                    FrameAnimation.this.getCallback();
                }
                FrameAnimation.this.imageView.setBackgroundResource(FrameAnimation.this.frames[index]);
                if (index == FrameAnimation.this.lastIndex) {
                    if (FrameAnimation.this.repeat) {
                        FrameAnimation.this.getCallback();
                        FrameAnimation.this.showFrame(0);
                        return;
                    }
                    FrameAnimation.this.getCallback();
                    return;
                }

                FrameAnimation.this.showFrame(index + 1);
            }
        }, (long) this.frameDelay);
    }
}
