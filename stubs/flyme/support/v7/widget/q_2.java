/*
 * Stand-in for the Flyme appcompat list divider decoration (vendor library that no registry
 * serves), under the name the tree calls it by: q_2, with its padding provider a_2.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider under every row but the last, inset left and right by what the
 * padding provider gives for the row.
 */
public class q_2 extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private a_2 mPaddingProvider;

    public q_2(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    /** setDividerPadding: the per-row insets */
    public void i(a_2 provider) {
        mPaddingProvider = provider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, mDivider != null ? mDivider.getIntrinsicHeight() : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        int itemCount = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= itemCount - 1) {
                continue;
            }
            int[] padding = mPaddingProvider != null ? mPaddingProvider.a(position) : null;
            int left = parent.getPaddingLeft() + (padding != null && padding.length > 0 ? padding[0] : 0);
            int right = parent.getWidth() - parent.getPaddingRight()
                    - (padding != null && padding.length > 1 ? padding[1] : 0);
            int top = child.getBottom() + Math.round(child.getTranslationY());
            mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
            mDivider.draw(c);
        }
    }

    /**
     * Gives the {left, right} divider insets for a row.
     */
    public interface a_2 {
        int[] a(int position);
    }
}
