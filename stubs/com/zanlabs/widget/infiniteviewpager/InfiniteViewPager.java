// Stand-in for InfiniteViewPager's com.zanlabs.widget.infiniteviewpager.InfiniteViewPager (served
// nowhere), on the androidx ViewPager: with an InfinitePagerAdapter, setCurrentItem(item) for an
// item of the adapter goes to that item in the middle of the repeated pages, and after
// startAutoScroll it moves on one page every auto-scroll time, pausing while touched.
package com.zanlabs.widget.infiniteviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class InfiniteViewPager extends ViewPager {
    private long autoScrollTime = 5000L;
    private boolean autoScrolling;
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (getAdapter() != null && getAdapter().getCount() > 1) InfiniteViewPager.super.setCurrentItem(getCurrentItem() + 1, true);
            postDelayed(this, autoScrollTime);
        }
    };

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoScrollTime(long millis) {
        autoScrollTime = millis;
    }

    public void startAutoScroll() {
        autoScrolling = true;
        removeCallbacks(autoScroll);
        postDelayed(autoScroll, autoScrollTime);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (getAdapter() instanceof InfinitePagerAdapter) {
            int count = ((InfinitePagerAdapter) getAdapter()).getItemCount();
            if (count > 1 && item >= 0 && item < count) item += count * (InfinitePagerAdapter.ROUNDS / 2);
        }
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) removeCallbacks(autoScroll);
        else if (autoScrolling && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) startAutoScroll();
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoScroll);
        super.onDetachedFromWindow();
    }
}
