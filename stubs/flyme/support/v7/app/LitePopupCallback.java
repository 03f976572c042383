/*
 * Stand-in for flyme.support.v7.app.LitePopupCallback of the Flyme appcompat library (vendor
 * library that no registry serves).
 */
package flyme.support.v7.app;

/**
 * What a lite popup activity lets its content adjust: the height of the popup's resting state.
 */
public interface LitePopupCallback {

    void setMiddleStateHeight(int height);

    /**
     * Told about the user dragging the popup: the drag's progress (0 at rest, 1 fully off), a
     * dismissal and a drag that springs back.
     */
    interface PopupProgressListener {
        void onDismissed(boolean dismiss);

        void onDragProgress(float progress);

        void onDismissCanceled();
    }
}
