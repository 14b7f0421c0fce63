/*
 * Adapts a list data set for an AbsListView, putting optional header rows of action-bar height
 * ahead of the data rows. Subclasses report dataCount and build and bind ItemViewHolders. getView
 * maps list positions to data positions and reuses each holder through the row view's tag. A
 * stateToken records which data row has its context menu open. An entry animation can cascade
 * across the first visible rows, controlled by lastAnimatedPosition and maxAnimatedPosition.
 * Header views are kept so that hideHeaders and showHeaders can collapse and restore them later.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.ListView
import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Dialogs.BaseDialog
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ViewUtils

abstract class AbsListAdapter<VIEW_HOLDER : AbsListAdapter.ItemViewHolder>(context: Context,
                                                                           open var actionController: ActionController?,
                                                                           listView: AbsListView?,
                                                                           private var hasHeader: Boolean = false
) : BaseListAdapter(context), View.OnClickListener, BaseDialog.DialogCallback {
    /**
     * Holds the views of one row. Setting primaryView.tag to the holder lets getView read the
     * holder back from a recycled view.
     */
    open class ItemViewHolder(
            val primaryView: View,
            val secondaryView: View = primaryView
    ) {
        init {
            primaryView.tag = this
        }
    }


    fun getResources2(): Resources {
        return context.resources
    }
    /**
     * While true, getCount returns 0 and isEmpty returns true, so the list shows no rows. The
     * setter redraws the list at once.
     */
    var suppressed: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Index of the last row that was animated. The value -1 means that no row has run its entry
     * animation yet. Integer.MAX_VALUE stops every animation, because shouldAnimate needs a
     * position greater than this.
     */
    private var lastAnimatedPosition: Int = 0
    private set

    private var animationOffset: Int = 0
    private var maxAnimatedPosition: Int = 0
    private var updateRunnable: Runnable? = null
    var headersVisible: Boolean = false
        private set
    private val headerViews: MutableList<View> = mutableListOf()
    protected val selectorBackground: Int
    protected var listView: AbsListView? = listView
        private set

    protected open val headerCount: Int
        get() = if (hasHeader) 1 else 0

    var stateToken: Int

    /** Cleared by the list fragment while it binds new data; the fragment reads it back. */
    var isScrollEnable: Boolean = true
    abstract val dataCount: Int
    /**
     * When this is 0, initAnimation returns early and leaves lastAnimatedPosition and
     * maxAnimatedPosition at 0. Since no position is both above 0 and at most 0, no row ever
     * animates.
     */
    private val animatePosition = if (listView == null) 0 else App.preferences.getInt("animatelist_pos", 1)

    init {
        selectorBackground = ThemeUtils.resolveResourceId(R.attr.list_selector_reverse, context)
        // Sentinel value meaning that no item is selected
        stateToken = 519815
        headersVisible = true
        initAnimation()
    }

    fun setListView(view: AbsListView) {
        view.adapter = this
        listView = view
    }

    fun enableHeader() {
        hasHeader = true
    }

    /**
     * True for positions 0 up to headerCount minus 1. With one header, only position 0 is a header
     * row.
     */
    open fun isHeaderPosition(position: Int): Boolean {
        return position >= 0 && headerCount > position
    }

    protected fun shouldAnimate(position: Int): Boolean {
        return position > lastAnimatedPosition && position <= maxAnimatedPosition
    }

    override fun onAction() {
        stateToken = 519815
        notifyDataSetChanged()
    }

    protected open fun invokeActionController(tag: Int, view: View) {
        actionController!!.showContextMenu(tag, view, this)
    }

    abstract fun bindViewHolder(position: Int, holder: VIEW_HOLDER)

    /**
     * Does nothing when there is no action controller. Otherwise it stores the position as
     * stateToken, highlights the parent view, activates the row and opens the context menu.
     */
    open fun selectItem(position: Int, view: View) {
        if (actionController != null) {
            stateToken = position
            (view.parent as View).setBackgroundResource(selectorBackground)
            activateRow(view)
            invokeActionController(position, view)
        }
    }

    /**
     * When no ancestor sits directly inside an AbsListView, the climb ends at null and no view is
     * activated.
     */
    open fun activateRow(view: View) {
        // Climb up to the row that sits directly inside the list
        var row: View? = view
        while (row != null && row.parent !is AbsListView) {
            row = row.parent as? ViewGroup
        }
        row?.isActivated = true
    }

    fun scrollToPosition(position: Int) {
        hideHeaders()
        with(ViewUtils) { listView.setMargins(top = position) }
    }

    /**
     * Subtracts the header rows and clamps the result at 0. With one header, list position 3
     * becomes data position 2.
     */
    fun toDataPosition(position: Int): Int {
        return Math.max(position - headerCount, 0)
    }

    abstract fun createViewHolder(position: Int, parent: ViewGroup): VIEW_HOLDER

    override fun getCount(): Int {
        return if (suppressed) 0 else dataCount + headerCount
    }

    override fun getItemViewType(position: Int): Int {
        return if (isHeaderPosition(position)) 1 else super.getItemViewType(position)
    }

    /**
     * Header positions report view type 1 in getItemViewType, so a recycled convertView already
     * matches the kind of row. A header row is therefore created only when convertView is null,
     * and it is returned unchanged otherwise.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var result = convertView
        if (!isHeaderPosition(position)) {
            val dataPosition = toDataPosition(position)
            val viewHolder: VIEW_HOLDER
            if (result == null) {
                viewHolder = createViewHolder(dataPosition, parent!!)
                result = viewHolder.primaryView
            } else {
                // This works because the ItemViewHolder init stored the holder as the tag of its
                // primary view.
                viewHolder = result.getTag() as VIEW_HOLDER
            }
            bindViewHolder(dataPosition, viewHolder)
        } else if (result == null) {
            result = createHeaderView(position)
        }
        return result
    }

    override fun getViewTypeCount(): Int {
        return if (hasHeader) 2 else 1
    }

    override fun isEmpty(): Boolean {
        return suppressed || super.isEmpty()
    }

    /**
     * After initAnimation, the first animated row posts a 20 ms task that caps maxAnimatedPosition
     * at the last visible row, not counting ListView header views. Each later row adds a third of
     * the animation duration to its start delay. With a 300 ms animation, the second and third
     * rows start after 100 ms and 200 ms.
     */
    protected open fun animateItem(convertView: View, position: Int) {
        if (!shouldAnimate(position)) return
        val anim = AbsListFragment.getListAnimation(animatePosition, context)
        if (lastAnimatedPosition >= 0) {
            animationOffset += (anim.duration / 3).toInt()
            anim.startOffset = animationOffset.toLong()
        } else {
            if (updateRunnable == null) {
                // This runnable is created once and then reused. Any pending run is removed before
                // it is posted again.
                updateRunnable = Runnable {
                    maxAnimatedPosition = listView!!.lastVisiblePosition - if (listView is ListView) (listView as ListView).headerViewsCount else 0
                }
            } else {
                listView!!.removeCallbacks(updateRunnable)
            }
            listView!!.postDelayed(updateRunnable, 20)
        }

        convertView.startAnimation(anim)
        lastAnimatedPosition = position
    }

    /**
     * The inner view is stored in headerViews at its position, or replaces the view already there.
     * Because the wrapper uses wrap_content, it collapses when hideHeaders sets the inner view to
     * GONE.
     */
    private fun createHeaderView(position: Int): View {
        val divHeight = if (listView is ListView) (listView as ListView).dividerHeight else 0
        // The divider height is taken off, so that a header plus its divider fill one action-bar
        // height.
        val headerHeight = ThemeUtils.resolveDimension(android.R.attr.actionBarSize, context) - divHeight
        val headerContent = View(context)
        if (headerViews.size > position) {
            headerViews[position] = headerContent
        } else {
            headerViews.add(headerContent)
        }
        val headerParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight)
        headerContent.layoutParams = headerParams
        val result = LinearLayout(context)
        result.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        result.addView(headerContent)
        return result
    }

    /**
     * The dots view carries its data position as an Int tag. AbsLocalAdapter.applyItemStyle sets
     * that tag.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.imageDots)
            selectItem((v.tag as Int), v)
    }

    /**
     * Does nothing when no headers exist or when they are already hidden.
     */
    fun hideHeaders() {
        if (headerViews.isEmpty() || !headersVisible) return
        for (headerView in headerViews) {
            headerView.visibility = View.GONE
        }
        headersVisible = false
    }

    fun clearHeaders() {
        headerViews.clear()
        headersVisible = true
    }

    fun showHeaders() {
        if (headerViews.isEmpty() || headersVisible) return
        // Sets the list's top margin back to 0, which undoes the margin that scrollToPosition
        // applied.
        with(ViewUtils) { listView.setMargins(top = 0) }
        for (headerView in headerViews) {
            headerView.visibility = View.VISIBLE
        }
        headersVisible = true
    }

    /**
     * Prepares a new cascade. The first row to be bound takes the lastAnimatedPosition-of-minus-1
     * branch in animateItem.
     */
    fun initAnimation() {
        if (animatePosition == 0) return
        lastAnimatedPosition = -1
        animationOffset = 0
        maxAnimatedPosition = Integer.MAX_VALUE
    }

    /**
     * Stops all further row animations until initAnimation runs again.
     */
    fun resetAnimation() {
        lastAnimatedPosition = Integer.MAX_VALUE
        maxAnimatedPosition = 0
    }

    open fun onReset() {

    }

    open fun release() {}
}
