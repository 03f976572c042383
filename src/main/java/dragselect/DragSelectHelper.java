package dragselect;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import flyme.support.v7.widget.MzRecyclerView;

/**
 * Scrolls a selectable list while the user drags a selection past its top or bottom edge, so
 * drag selection can reach rows off screen. Each scroll step runs over the set duration.
 * prepare() measures the edge zones and must run after the list's first layout.
 */
public class DragSelectHelper implements RecyclerView.OnItemTouchListener {

    /** Fraction of the list height that counts as the top or bottom edge zone. */
    private static final float EDGE_FRACTION = 0.15f;

    private final MzRecyclerView recyclerView;
    private int duration = 200;
    private int edgeHeight;
    private boolean prepared;

    public DragSelectHelper(MzRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Takes the edge zones from the laid-out list height and starts watching touches.
     */
    public void prepare() {
        edgeHeight = (int) (recyclerView.getHeight() * EDGE_FRACTION);
        if (!prepared) {
            recyclerView.addOnItemTouchListener(this);
            prepared = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        // Only a drag while items are checked (selection mode) scrolls; the list keeps the event.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && edgeHeight > 0
                && recyclerView.getCheckedItemCount() > 0) {
            float y = event.getY();
            int step = edgeHeight / 2;
            if (y < edgeHeight && rv.canScrollVertically(-1)) {
                rv.smoothScrollBy(0, -step, null, duration);
            } else if (y > rv.getHeight() - edgeHeight && rv.canScrollVertically(1)) {
                rv.smoothScrollBy(0, step, null, duration);
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
