/*
 * A vertical LinearLayout whose rows are dragged by a handle view given with each row in
 * addDragView. The handle's touch listener moves the row by translationY and calls dragMoved,
 * which swaps the row with a neighbour whose middle it has passed, tells the OnViewSwapListener,
 * and scrolls the container ScrollView to keep the row in view. lastY holds the finger's raw Y
 * between the move events of the one drag in progress.
 */
package com.meldatia.app.shopcalc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A vertical list of rows that are reordered by dragging each row's handle. A row dragged past
 * the middle of a neighbour swaps places with it.
 */
public class DragLinearLayout extends LinearLayout {

    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private OnViewSwapListener swapListener;
    private ScrollView scrollView;
    private float lastY;

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnViewSwapListener(OnViewSwapListener listener) {
        swapListener = listener;
    }

    public void setContainerScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void addDragView(final View row, View handle) {
        addView(row);
        handle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastY = event.getRawY();
                        row.setAlpha(0.6f);
                        // Keeps the parent, such as the ScrollView, from taking the drag as a
                        // scroll gesture; released again on up or cancel.
                        requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen Y is used because the handle itself moves with the row, so a
                        // view-relative Y would not track the finger.
                        row.setTranslationY(row.getTranslationY() + event.getRawY() - lastY);
                        lastY = event.getRawY();
                        dragMoved(row);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        row.setTranslationY(0);
                        row.setAlpha(1f);
                        requestDisallowInterceptTouchEvent(false);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Tops are summed from the heights in child order, so they hold before the next layout pass.
     */
    private int topOf(int index) {
        int top = getPaddingTop();
        for (int i = 0; i < index; i++)
            top += getChildAt(i).getHeight();
        return top;
    }

    private void dragMoved(View row) {
        int position = indexOfChild(row);
        float rowTop = topOf(position) + row.getTranslationY();
        float middle = rowTop + row.getHeight() / 2f;
        int other = -1;
        // Swaps when the dragged row's middle passes the neighbour's: with 50px rows, the row at
        // index 1 (top 50) swaps downward once its translation reaches 51, its middle 126 then
        // past the neighbour's 125.
        if (position + 1 < getChildCount()
                && middle > topOf(position + 1) + getChildAt(position + 1).getHeight() / 2f)
            other = position + 1;
        else if (position > 0 && middle < topOf(position - 1) + getChildAt(position - 1).getHeight() / 2f)
            other = position - 1;
        if (other >= 0) {
            View neighbour = getChildAt(other);
            removeView(neighbour);
            addView(neighbour, position);
            // The row now sits one slot over, so its translation is shifted by the neighbour's
            // height to leave it under the finger.
            row.setTranslationY(row.getTranslationY()
                    + (other > position ? -neighbour.getHeight() : neighbour.getHeight()));
            if (swapListener != null)
                swapListener.onSwap(row, position, neighbour, other);
        }
        if (scrollView != null) {
            // Keep the dragged row in sight, moving it along with the scrolled content.
            int scrollY = scrollView.getScrollY();
            if (rowTop < scrollY)
                scrollView.scrollBy(0, (int) rowTop - scrollY);
            else if (rowTop + row.getHeight() > scrollY + scrollView.getHeight())
                scrollView.scrollBy(0, (int) rowTop + row.getHeight() - scrollY - scrollView.getHeight());
            // Whatever the view scrolled is added to the translation, so the row keeps pace with
            // the finger while the content moves.
            row.setTranslationY(row.getTranslationY() + scrollView.getScrollY() - scrollY);
        }
    }
}
