// Stand-in for InfiniteViewPager's com.zanlabs.widget.infiniteviewpager.indicator.CirclePageIndicator
// (served nowhere): the ViewPagerIndicator stand-in's circles, one per item of an
// InfinitePagerAdapter rather than one per repeated page.
package com.zanlabs.widget.infiniteviewpager.indicator;

import android.content.Context;
import android.util.AttributeSet;

import com.zanlabs.widget.infiniteviewpager.InfinitePagerAdapter;

public class CirclePageIndicator extends com.viewpagerindicator.CirclePageIndicator {
    public CirclePageIndicator(Context context) {
        super(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getCount() {
        if (viewPager != null && viewPager.getAdapter() instanceof InfinitePagerAdapter) {
            return ((InfinitePagerAdapter) viewPager.getAdapter()).getItemCount();
        }
        return super.getCount();
    }
}
