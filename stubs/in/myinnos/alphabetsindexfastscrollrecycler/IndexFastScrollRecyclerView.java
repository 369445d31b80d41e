// Stand-in for the alphabets-index fast-scroll RecyclerView (the library is not served here): a
// RecyclerView with an index bar down its right edge listing the sections of its adapter (when the
// adapter is a SectionIndexer); touching a letter scrolls to that section's first position.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

/**
 * Touching the bar only jumps the list to the touched section; unlike the library, no enlarged
 * preview of the section letter is drawn while dragging.
 */
public class IndexFastScrollRecyclerView extends RecyclerView {

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBar = new RectF();
    private final float mDensity;
    private boolean mIndexing;

    public IndexFastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = getResources().getDisplayMetrics().density;
        mBarPaint.setColor(Color.BLACK);
        mBarPaint.setAlpha(150);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setIndexTextSize(12);
    }

    /** Text size in sp. */
    public void setIndexTextSize(int size) {
        mTextPaint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
        invalidate();
    }

    public void setIndexBarTextColor(String color) {
        mTextPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    public void setIndexBarColor(String color) {
        mBarPaint.setColor(Color.parseColor(color));
        invalidate();
    }

    private Object[] sections() {
        return getAdapter() instanceof SectionIndexer ? ((SectionIndexer) getAdapter()).getSections() : null;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Object[] sections = sections();
        if (sections == null || sections.length == 0) {
            return;
        }
        float margin = 5 * mDensity;
        mBar.set(getWidth() - margin - 20 * mDensity, margin, getWidth() - margin, getHeight() - margin);
        canvas.drawRoundRect(mBar, 5 * mDensity, 5 * mDensity, mBarPaint);
        float step = mBar.height() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), mBar.centerX(),
                    mBar.top + step * i + (step - mTextPaint.ascent() - mTextPaint.descent()) / 2, mTextPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN && sections() != null && mBar.contains(e.getX(), e.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Object[] sections = sections();
        if (e.getAction() == MotionEvent.ACTION_DOWN && sections != null && mBar.contains(e.getX(), e.getY())) {
            mIndexing = true;
        }
        if (!mIndexing) {
            return super.onTouchEvent(e);
        }
        if (sections != null && sections.length > 0) {
            int section = (int) ((e.getY() - mBar.top) / (mBar.height() / sections.length));
            section = Math.max(0, Math.min(sections.length - 1, section));
            scrollToPosition(((SectionIndexer) getAdapter()).getPositionForSection(section));
        }
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            mIndexing = false;
        }
        return true;
    }
}
