// Stand-in for StickyScrollView's com.amar.library.ui.StickyScrollView (served nowhere): a ScrollView
// whose header view, once scrolled up to the top edge, stays there over the content scrolling below
// it; tells its listener of each scroll and, when the scrolling has stopped for a moment, of that.
package com.amar.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.amar.library.ui.interfaces.IScrollViewListener;

public class StickyScrollView extends ScrollView {
    private IScrollViewListener listener;
    private View header;
    private int headerTop;
    private boolean headerSticky;
    private final Runnable scrollStopped = () -> {
        if (listener != null) listener.onScrollStopped(true);
    };

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(IScrollViewListener listener) {
        this.listener = listener;
    }

    /** The view (by id, inside this scroll view) that sticks to the top; measured where it lies now. */
    public void setHeaderView(int id) {
        if (header != null) {
            header.setTranslationY(0);
            header.setTranslationZ(0);
        }
        header = findViewById(id);
        headerTop = 0;
        for (View view = header; view != null && view != this; view = (View) view.getParent()) headerTop += view.getTop();
        updateHeader(getScrollY());
    }

    public boolean isHeaderSticky() {
        return headerSticky;
    }

    private void updateHeader(int scrollY) {
        headerSticky = header != null && scrollY > headerTop;
        if (header != null) {
            header.setTranslationY(headerSticky ? scrollY - headerTop : 0);
            header.setTranslationZ(headerSticky ? 1 : 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateHeader(t);
        if (listener != null) listener.onScrollChanged(l, t, oldl, oldt);
        removeCallbacks(scrollStopped);
        postDelayed(scrollStopped, 100);
    }
}
