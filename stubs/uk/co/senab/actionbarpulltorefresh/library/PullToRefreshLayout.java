// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: a FrameLayout whose children, once
// made pullable, pass their downward pulls to the PullToRefreshAttacher.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {
    private PullToRefreshAttacher attacher;
    private boolean childrenPullable;
    private View touchedChild;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher) {
        this.attacher = attacher;
    }

    public void addAllChildrenAsPullable() {
        childrenPullable = true;
    }

    public boolean isRefreshing() {
        return attacher != null && attacher.isRefreshing();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (attacher == null || !childrenPullable) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) touchedChild = childAt(event.getX(), event.getY());
        return touchedChild != null && attacher.onTouch(touchedChild, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (attacher == null || !childrenPullable || touchedChild == null) return super.onTouchEvent(event);
        return attacher.onTouch(touchedChild, event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    private View childAt(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) return child;
        }
        return null;
    }
}
