/*
 * Stand-in for flyme.support.v7.widget.RecyclerFastScrollLetter of the Flyme appcompat library
 * (vendor library that no registry serves): the letter bar beside a list that jumps to the rows
 * of a letter. c_2 is the name the tree gives its index adapter.
 */
package flyme.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * A touch at a fraction of the bar's height asks the list's adapter (a c_2) for the letter and the
 * row there, scrolls the list to that row and shows the letter in a bubble, on the letter's colour
 * from the colour set.
 */
public class RecyclerFastScrollLetter extends View {

    private static final int SAMPLES = 27;

    private RecyclerView mRecyclerView;
    private final Map<String, String> mColorSet = new HashMap<>();
    private final Paint mLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mTouchedLetter;
    private float mTouchY;

    public RecyclerFastScrollLetter(Context context) {
        this(context, null);
    }

    public RecyclerFastScrollLetter(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mLetterPaint.setTextSize(11 * density);
        mLetterPaint.setTextAlign(Paint.Align.CENTER);
        mLetterPaint.setColor(Color.GRAY);
        mBubblePaint.setColor(Color.DKGRAY);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        invalidate();
    }

    /**
     * Letter to colour text (e.g. "#FF3A7BD5"); a letter without a valid colour uses the default.
     */
    public void setBackgroundColorSet(Map<String, String> colors) {
        mColorSet.clear();
        if (colors != null) {
            mColorSet.putAll(colors);
        }
        invalidate();
    }

    private c_2 indexAdapter() {
        RecyclerView.Adapter<?> adapter = mRecyclerView != null ? mRecyclerView.getAdapter() : null;
        return adapter instanceof c_2 ? (c_2) adapter : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        c_2 index = indexAdapter();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (index != null && height > 0 && mRecyclerView.getAdapter().getItemCount() > 0) {
            float step = height / (float) SAMPLES;
            String previous = null;
            for (int i = 0; i < SAMPLES; i++) {
                float fraction = (i + 0.5f) / SAMPLES;
                String letter = index.d(fraction);
                if (letter != null && !letter.equals(previous)) {
                    float y = getPaddingTop() + step * (i + 0.5f) - (mLetterPaint.ascent() + mLetterPaint.descent()) / 2;
                    canvas.drawText(letter, getWidth() / 2f, y, mLetterPaint);
                }
                previous = letter;
            }
        }
        if (mTouchedLetter != null) {
            float radius = getWidth() / 2f;
            mBubblePaint.setColor(colorFor(mTouchedLetter));
            canvas.drawCircle(getWidth() / 2f, mTouchY, radius, mBubblePaint);
            Paint text = new Paint(mLetterPaint);
            text.setColor(Color.WHITE);
            canvas.drawText(mTouchedLetter, getWidth() / 2f, mTouchY - (text.ascent() + text.descent()) / 2, text);
        }
    }

    private int colorFor(String letter) {
        String value = mColorSet.get(letter);
        if (value != null) {
            try {
                return Color.parseColor(value);
            } catch (IllegalArgumentException ignored) {
                // not a colour: the default below
            }
        }
        return Color.DKGRAY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        c_2 index = indexAdapter();
        if (index == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                float fraction = height > 0 ? (event.getY() - getPaddingTop()) / height : 0f;
                fraction = Math.max(0f, Math.min(1f, fraction));
                mTouchY = event.getY();
                mTouchedLetter = index.d(fraction);
                scrollListTo(index.b(fraction));
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchedLetter = null;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollListTo(int position) {
        if (position < 0) {
            return;
        }
        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) manager).scrollToPositionWithOffset(position, 0);
        } else {
            mRecyclerView.scrollToPosition(position);
        }
    }

    /**
     * The list adapter's letter index: b gives the row for a fraction of the bar, d the letter.
     */
    public interface c_2 {
        int b(float fraction);

        String d(float fraction);
    }
}
