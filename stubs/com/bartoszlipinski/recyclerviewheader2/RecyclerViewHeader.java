// Stand-in for RecyclerViewHeader's com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader
// (served nowhere), on the androidx RecyclerView: a layout placed over the top of a RecyclerView;
// attachTo makes room for it above the first row and moves it with the list's scrolling, and a
// vertical drag that starts on it scrolls the list.
package com.bartoszlipinski.recyclerviewheader2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewHeader extends RelativeLayout {
    private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private RecyclerView recycler;
    private float downX, downY;

    public RecyclerViewHeader(Context context) {
        super(context);
    }

    public RecyclerViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachTo(RecyclerView recycler) {
        this.recycler = recycler;
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (isInFirstRow(parent.getChildAdapterPosition(view))) outRect.top = getHeight();
            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                follow();
            }
        });
        addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if (b - t != oldB - oldT) recycler.invalidateItemDecorations();
        });
        recycler.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> follow());
    }

    private boolean isInFirstRow(int position) {
        RecyclerView.LayoutManager manager = recycler.getLayoutManager();
        int rowSize = manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
        return position >= 0 && position < rowSize;
    }

    /** Keeps the header just above the first row, hidden once that row has scrolled away. */
    private void follow() {
        RecyclerView.LayoutManager manager = recycler.getLayoutManager();
        View first = manager == null ? null : manager.findViewByPosition(0);
        setVisibility(first == null && recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0 ? INVISIBLE : VISIBLE);
        setTranslationY(first == null ? 0 : manager.getDecoratedTop(first) + recycler.getTop() - getTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (recycler == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX, dy = event.getY() - downY;
            if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                MotionEvent down = MotionEvent.obtain(event);
                down.setAction(MotionEvent.ACTION_DOWN);
                toRecycler(down);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recycler == null) return super.onTouchEvent(event);
        toRecycler(MotionEvent.obtain(event));
        return true;
    }

    private void toRecycler(MotionEvent event) {
        event.offsetLocation(getLeft() - recycler.getLeft(), getTop() + getTranslationY() - recycler.getTop());
        recycler.onTouchEvent(event);
        event.recycle();
    }
}
