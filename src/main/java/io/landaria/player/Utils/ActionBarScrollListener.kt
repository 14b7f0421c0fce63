/*
 * Turns an AbsListView's scroll events into a direction, a pixel distance and a live flag passed
 * to onScrollChanged. The state lives in Ref holders that ViewUtils.setActionBarScrollListener
 * creates and shares with ActionBarTouchListener, which sets isUserTouch on finger down and clears
 * it on up or cancel. Each onScroll compares the first visible child with the position, top and
 * height saved on the previous call, then saves the new values. On idle, onScrollStateChanged
 * sends a reset callback and clears that baseline.
 */
package io.landaria.player.Utils

import android.widget.AbsListView
import android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING
import android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE
import android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
import android.widget.GridView
import android.widget.ListView
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Helpers.AppLogger
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

class ActionBarScrollListener(private val absListView: AbsListView,
                                      val lastFirstVisible: IntRef,
                                      val lastTop: ObjectRef<Int?>,
                                      val lastHeight: ObjectRef<Int?>,
                                      val lastScrollState: ObjectRef<Int?>,
                                      val isUserTouch: BooleanRef,
                                      val fragment: AbsListFragment<*, *, *>,
                                      val onScrollChanged: (Boolean, Int?, Boolean) -> Unit
) : AbsListView.OnScrollListener {

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        AppLogger.debug("#ActionBarScroll scrollListener: firstVisibleItem = " + firstVisibleItem
                + ", visibleItemCount = " + visibleItemCount
                + ", totalItemCount = " + totalItemCount)

        val listView = this.absListView
        val child = listView.getChildAt(0)
        // -1 means there is no baseline yet, so direction stays null and the first event only
        // records position and top.
        val lastFirst = lastFirstVisible.element
        var scrollingDown : Boolean? = if (firstVisibleItem != lastFirst && lastFirst != -1) {
            firstVisibleItem > lastFirst
        } else {
            null
        }
        var offset: Int? = null
        val dividerHeight = if (listView is ListView) listView.dividerHeight else 0
        val columnCount = if (listView is GridView) listView.numColumns else 1
        if (child == null) {
            return
        }
        // lastTop and lastHeight are set together with lastFirstVisible and cleared with it on
        // idle, so they are non-null whenever this check passes.
        if (lastFirstVisible.element != -1) {
            // Offset is only known when the first visible item stayed or moved by exactly one row
            when (firstVisibleItem - lastFirstVisible.element) {
                0 -> {
                    // The same row is still first. A smaller top means the content moved up, which
                    // counts as scrolling down. Example: lastTop 0 and top -30 give down with
                    // offset 30.
                    scrollingDown = if (lastTop.element == null || lastTop.element != child.top) {
                        lastTop.element!! > child.top
                    } else {
                        null
                    }
                    offset = Math.abs(lastTop.element!! - child.top)
                }
                // Example: lastHeight 100, lastTop -80, new top -10 and divider 2 give 100 - 80 +
                // 10 + 2 = 32 px.
                columnCount -> offset = lastHeight.element!! + lastTop.element!! - child.top + dividerHeight

                -columnCount -> offset = child.height + child.top - lastTop.element!! + dividerHeight

            }
        }

        lastFirstVisible.element = firstVisibleItem
        lastHeight.element = child.height
        lastTop.element = child.top

        AppLogger.debug("#ActionBarScroll scrollListener: isDown = " + scrollingDown
                + ", offset = " + offset
                + ", lastScrollState = " + lastScrollState.element
                + ", isUserTouch = " + isUserTouch.element)
        // Stops when the direction is unknown or nothing moved. A jump of several rows keeps a
        // null offset and still reaches the callback.
        if (scrollingDown == null || offset != null && offset == 0) {
            return
        }

        // Reports only while the list is not idle or a finger is down. The third callback argument
        // is true for these live updates.
        if (lastScrollState.element == null || lastScrollState.element != SCROLL_STATE_IDLE
                || isUserTouch.element) {
            if (!fragment.isSupportPullToRefresh) {
                return
            }
            onScrollChanged(scrollingDown!!, offset, true)
        }
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        AppLogger.debug("#ActionBarScroll scrollListener: scrollState = " + scrollState)
        // A fling is stored only when it follows a touch scroll, so a fling not started by touch
        // keeps the earlier state.
        if (scrollState == SCROLL_STATE_FLING) {
            if (lastScrollState.element != null && lastScrollState.element == SCROLL_STATE_TOUCH_SCROLL) {
                lastScrollState.element = scrollState
            }
        } else {
            lastScrollState.element = scrollState
        }
        if (scrollState == SCROLL_STATE_IDLE) {
            onScrollChanged(true, 0, false)

            lastFirstVisible.element = -1
            lastHeight.element = null
            lastTop.element = null
        }
    }
}
