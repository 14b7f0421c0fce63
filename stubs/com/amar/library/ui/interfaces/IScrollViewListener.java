// Stand-in for StickyScrollView's com.amar.library.ui.interfaces.IScrollViewListener.
package com.amar.library.ui.interfaces;

public interface IScrollViewListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);

    void onScrollStopped(boolean isStopped);
}
