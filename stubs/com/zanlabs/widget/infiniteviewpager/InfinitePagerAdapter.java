// Stand-in for InfiniteViewPager's com.zanlabs.widget.infiniteviewpager.InfinitePagerAdapter (served
// nowhere): repeats its items over many pages so that the pager can go round them without end, and
// hands views taken off the pager back to getView for reuse.
package com.zanlabs.widget.infiniteviewpager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayDeque;

public abstract class InfinitePagerAdapter extends PagerAdapter {
    static final int ROUNDS = 1000;
    private final ArrayDeque<View> recycled = new ArrayDeque<>();

    public abstract int getItemCount();

    public abstract View getView(int position, View convertView, ViewGroup container);

    @Override
    public int getCount() {
        int count = getItemCount();
        return count > 1 ? count * ROUNDS : count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(position % getItemCount(), recycled.poll(), container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        recycled.add((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
