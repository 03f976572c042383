/*
 * Callbacks for frame, play-state and repeat changes, plus start and stop.
 */
package app.ui.frames;

public interface PlaybackListener {
    void onFrameChanged(int frame);
    void onPlayStateChanged(boolean playing);
    void onRepeatChanged(boolean repeat);
    void onStart2();
    void onStop2();
}
