/*
 * Shows a Menu as a themed dialog fragment. A companion factory stores the menu, optional header
 * info, listeners and popup flag on a new instance and shows it at once; createDialogView then
 * builds the view from those fields. Items are sorted by order and split by it into a scrolling
 * list and a row of bottom buttons, with an optional header panel, rounded strips or themed
 * spacers between parts, and shadow overlays on the list. Selecting an item dismisses the dialog
 * before the click listener runs. While the view exists, an AbsMainActivity host pushes colour
 * filters that retint the header and icons.
 */
package io.landaria.player.Dialogs

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.AbsAudiosAdapter
import io.landaria.player.Adapters.ItemListAdapter
import io.landaria.player.Datas.TitledItem
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.DrawableUtils
import io.landaria.player.Utils.RxUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ImageUtils
import io.landaria.player.menu.ListUtils
import java.util.ArrayList
import java.util.Comparator

class ContextMenuDialog : BaseDialog(), AdapterView.OnItemClickListener, AbsMainActivity.ColorFilterCallback {

    companion object FACTORY {

        /**
         * Builds a pressable background with the given corner radii. From Lollipop on, a
         * RippleDrawable draws the ripple in the press colour over a rounded background. The black
         * rounded mask only supplies the shape, so the ripple stays inside the corners. Older
         * versions get a StateListDrawable instead: the pressed state shows a rounded shape in the
         * press colour. The empty state set comes last and matches every other state, so it must
         * stay after the pressed entry.
         */
        fun createRippleDrawable(@ColorInt bkColor: Int,
                @ColorInt press: Int,
                topLeft: Int = 0, topRight: Int = 0, bottomRight: Int = 0,
                bottomLeft: Int = 0): Drawable {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val rippleColor = ColorStateList.valueOf(press)

                val mask = createRoundedDrawable(Color.BLACK, topLeft, topRight, bottomRight,
                        bottomLeft)
                val background = createRoundedDrawable(bkColor, topLeft, topRight, bottomRight,
                        bottomLeft)
                return RippleDrawable(rippleColor, background, mask)
            } else {
                val states = StateListDrawable()
                states.addState(intArrayOf(android.R.attr.state_pressed),
                        createRoundedDrawable(press, topLeft, topRight, bottomRight, bottomLeft))
                states.addState(intArrayOf(),
                        createRoundedDrawable(bkColor, topLeft, topRight, bottomRight, bottomLeft))
                return states
            }
        }

        fun createRoundedDrawable(
                @ColorInt color: Int,
                topLeft: Int = 0, topRight: Int = 0, bottomRight: Int = 0,
                bottomLeft: Int = 0)
                : Drawable {
            // RoundRectShape takes eight radii as x/y pairs, clockwise from the top-left corner.
            // For example, bottomRight = bottomLeft = 12 gives [0,0,0,0,12,12,12,12], which rounds
            // only the lower corners.
            val r = floatArrayOf(topLeft.toFloat(), topLeft.toFloat(), topRight.toFloat(), topRight.toFloat(),
                    bottomRight.toFloat(), bottomRight.toFloat(), bottomLeft.toFloat(), bottomLeft.toFloat())
            val roundRect = RoundRectShape(r, null, null)
            val backgroundShapeDrawable = ShapeDrawable(roundRect)
            backgroundShapeDrawable.paint.color = color
            return backgroundShapeDrawable
        }

        /**
         * Height in pixels of the rounded strips that addSeparator draws above or below the list.
         */
        private val panelHeight = ThemeUtils.dpToPx(10)
        // popup margins in dp
        private val marginTop = 5
        private val marginRight = 5

        /**
         * Returns -1, 0 or 1 in ascending order. Because the sort in createDialogView is stable,
         * items with equal order keep their menu position.
         */
        fun compareOrder(o1: Int, o2: Int) =
                if (o1 < o2) -1 else if (o1 == o2) 0 else 1

        /**
         * MenuItemImpl is restricted library API, hence the lint suppression. Items of other
         * classes, and any exception while asking, count as action buttons.
         */
        @SuppressLint("RestrictedApi")
        private fun isActionVisible(item: MenuItem) = try {
            if (item !is androidx.appcompat.view.menu.MenuItemImpl) true else item.isActionButton
        } catch (e: Exception) {
            true
        }

        fun menuToItems(menu: Menu, context: Context) = copyMenu(menu, context)

        /**
         * fromMenuButton becomes popupMode, which pins the dialog to the top-right corner instead
         * of showing it as a centred sheet.
         */
        fun show(context: Context, listener: PopupMenu.OnMenuItemClickListener?, menu: Menu, fromMenuButton: Boolean = false) =
                createFromContext(context, listener, menu, popupMode = fromMenuButton)

        /**
         * Copies into a detached PopupMenu menu each item that is hidden or not shown as an action
         * button, skipping R.id.itemAdditional. Group, id, order, title and icon are carried over,
         * so ordering and click handling by id still work on the copy.
         */
        fun copyMenu(menu: Menu, context: Context): Menu {
            val m = PopupMenu(context, null).menu
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                if (!item.isVisible || !isActionVisible(item)) {
                    if (item.itemId != R.id.itemAdditional)
                        m.add(item.groupId, item.itemId, item.order, item.title)
                                .setIcon(item.icon)
                }
            }
            return m
        }

        /**
         * The context must be a FragmentActivity, or the cast throws.
         */
        fun createFromContext(context: Context, listener: PopupMenu.OnMenuItemClickListener?,
                menu: Menu, info: TitledItem? = null, headerAction: (() -> Unit)? = null,
                popupMode: Boolean = false): ContextMenuDialog =
                createDialog((context as FragmentActivity).supportFragmentManager, listener,
                        menu, info, headerAction, popupMode = popupMode)

        /**
         * All fields are set before showNow because showNow commits the transaction synchronously.
         * createDialogView reads these fields when building the view, and a missing menu makes it
         * dismiss itself.
         */
        fun createDialog(mng: FragmentManager,
                listener: PopupMenu.OnMenuItemClickListener?,
                menu: Menu, info: TitledItem? = null,
                headerAction: (() -> Unit)? = null,
                popupMode: Boolean = false): ContextMenuDialog {
            val dlg = ContextMenuDialog()
            dlg.itemClickListener = listener
            dlg.popupMode = popupMode
            dlg.menu = menu
            dlg.info = info
            dlg.headerAction = headerAction
            dlg.showNow(mng, ContextMenuDialog::class.java.simpleName)

            return dlg
        }
    }

    /**
     * These fields exist only in memory, not in saved state. The retained instance in onCreate
     * keeps them across configuration changes.
     */
    var menu: Menu? = null
    var info: TitledItem? = null
    var headerAction: (() -> Unit)? = null
    var itemClickListener: PopupMenu.OnMenuItemClickListener? = null
    var dismissListener: BaseDialog.DialogCallback? = null
    private var popupMode: Boolean = false
    /**
     * Row background and pressed colours, resolved from the theme in createDialogView before any
     * row or strip is built.
     */
    private var itemColor: Int = 0
    private var itemColorPressed: Int = 0
    /**
     * Theme switches that decide whether applyColorFilter tints the header background and the item
     * icons.
     */
    private var topColored = false
    private var imageColored = false
    private var cornerRadius = 0

    private var topPanel: View? = null
    private var bottomPanel: View? = null
    private var adapter: MenuAdapter? = null
    /**
     * Items whose order puts them in the bottom button row. Assigned in createDialogView before
     * applyColorFilter first reads it.
     */
    private var bottomItems: List<MenuItem>? = null
    override val contentPadding = 10

    override fun getDialogWidth(): Int {
        // A popup has a fixed 270dp width. Tablets and landscape get 400dp, and other cases return
        // Int.MAX_VALUE.
        if (popupMode)
            return ThemeUtils.dpToPx(270)
        return if (ThemeUtils.isTablet() || ThemeUtils.isLandscape()) ThemeUtils.dpToPx(400) else Int.MAX_VALUE
    }

    override fun getDialogHeight() = 0

    override fun getWidthRatio() = 0.8f

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registration here is paired with removal in onDestroyView, so the host only calls back
        // while a view exists.
        if (activity is AbsMainActivity) {
            (activity as AbsMainActivity).addColorFilterCallback(this)
        }
    }

    /**
     * Relies on createDialogView having assigned bottomItems when imageColored is set. List rows
     * are not tinted here; notifyDataSetChanged rebinds them, and getView applies the accent
     * filter itself.
     */
    override fun applyColorFilter(filter: ColorFilter?) {
        if (topColored) {
            topPanel?.background?.colorFilter = filter
        }
        if (imageColored) {
            bottomItems!!.forEach { item ->
                item.icon?.colorFilter = filter
            }
            adapter?.notifyDataSetChanged()
        }
    }

    private fun createButtons(inflater: LayoutInflater, context: Context,
            buttons: List<MenuItem>): View {
        // Button height and the optional divider both come from theme attributes. Without a
        // divider drawable, the buttons sit side by side with no separator.
        val buttonHeight =
                ThemeUtils.resolveDimension(R.attr.context_menu_bottom_height, context)
        val divider = ThemeUtils.resolveDrawable(R.attr.context_menu_bottom_vertical_divider, context)

        val panel = LinearLayout(context).apply {
            if (divider != null) {
                showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
                dividerDrawable = divider
            }
        }

        val color = ThemeUtils.resolveColor(R.attr.context_menu_bottom_color, context)
        val colorPress = ThemeUtils.resolveColor(R.attr.context_menu_bottom_color_pressed, context)

        buttons.forEachIndexed { index, item ->
            val button = inflater.inflate(R.layout.contextmenu_button, panel, false).apply {
                // Zero width with weight 1 splits the panel width equally. For example, three
                // buttons each get a third.
                layoutParams = LinearLayout.LayoutParams(0, buttonHeight).apply {
                    weight = 1f
                }
                // Only the outer lower corners are rounded to match the dialog. A single button
                // rounds both lower corners, the first rounds bottom-left, the last rounds
                // bottom-right, and middle buttons stay square.
                background = when {
                    buttons.size == 1 -> createRippleDrawable(color, colorPress, 0, 0, cornerRadius, cornerRadius)
                    index == 0 -> createRippleDrawable(color, colorPress, 0, 0, 0, cornerRadius)
                    index == buttons.size - 1 -> createRippleDrawable(color, colorPress, 0, 0, cornerRadius)
                    else -> createRippleDrawable(color, colorPress)
                }
            }
            button.findViewById<TextView>(R.id.text).text = item.title
            button.findViewById<ImageView>(R.id.imageIcon).setImageDrawable(item.icon)
            // A bottom button follows the same dismiss-then-notify path as a list row.
            button.setOnClickListener { onMenuItemSelected(item) }
            panel.addView(button)
        }

        return panel
    }

    private fun createTopPanel(inflater: LayoutInflater, container: ViewGroup): View {
        val top = inflater.inflate(R.layout.contextmenu_top_panel, container, false)

        // This local height shadows the companion panelHeight. It is the themed header height,
        // used as the target size for the cover image.
        val panelHeight = ThemeUtils.resolveDimension(R.attr.context_menu_top_height, container.context)

        val imageCover = top.findViewById<SimpleDraweeView>(R.id.imageCover)
        // The item's count value is resolved as a theme attribute. Only a nonzero resource id
        // becomes the placeholder shown before the cover arrives.
        val defImage = ThemeUtils.resolveResourceId(info!!.count, container.context)
        if (defImage != 0) {
            imageCover.hierarchy.setPlaceholderImage(defImage, ScalingUtils.ScaleType.CENTER_CROP)
        }
        // the cover is loaded asynchronously until the dialog is destroyed
        RxUtils.applySchedulers(info!!.coverUrl).bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe { u -> CoverUtils.loadCoverInto(u, imageCover, panelHeight, null,
                        AbsAudiosAdapter.getCoverColor(imageCover, imageCover.background)) }

        // The three text lines come from title2, subtitle and path of info, each through
        // setTextOrHide.
        val title2 = top.findViewById<TextView>(R.id.textFirstLine)
        ImageUtils.setTextOrHide(title2, info!!.title2)

        val title3 = top.findViewById<TextView>(R.id.textSecondLine)
        ImageUtils.setTextOrHide(title3, info!!.subtitle)

        val title4 = top.findViewById<TextView>(R.id.textThirdLine)
        ImageUtils.setTextOrHide(title4, info!!.path)

        return top;
    }

    /**
     * Adds a FrameLayout styled by the given attribute, only if the theme resolves that attribute
     * to a nonzero resource. Themes without the style get no spacer.
     */
    private fun addSpacer(panel: ViewGroup, attr: Int) {
        val resTopPanelStyle0 =
                ThemeUtils.resolveResourceId(attr, activity!!)
        if (resTopPanelStyle0 != 0) {
            val spacer = FrameLayout(activity!!, null, attr)
            spacer.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            panel.addView(spacer)
        }
    }

    private fun addSeparator(panel: ViewGroup, top: Boolean) {
        // Draws a strip of panelHeight in the row colour. With top true, its lower corners are
        // rounded, so it closes the dialog beneath the list. With top false, its upper corners are
        // rounded, so it opens the dialog above the list.
        val shadow = FrameLayout(activity!!)
        shadow.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelHeight)
        val drawable = if (top)
            createRoundedDrawable(itemColor, 0, 0, cornerRadius, cornerRadius)
        else
            createRoundedDrawable(itemColor, cornerRadius, cornerRadius)
        shadow.background = drawable
        panel.addView(shadow)
    }

    private fun createShadowDrawable(isTopShadow: Boolean, isBottomShadow: Boolean): Drawable? {
        var top: Drawable? = null
        if (isTopShadow) {
            top = ThemeUtils.resolveDrawable(R.attr.context_menu_list_shadow_top, activity!!)
        }
        var bottom: Drawable? = null
        if (isBottomShadow) {
            bottom = ThemeUtils.resolveDrawable(R.attr.context_menu_list_shadow_bottom, activity!!)
        }
        // With both shadows, the two are layered with the bottom one drawn last. With neither, the
        // result is null, and the list is added without a wrapper.
        return when {
            top != null && bottom != null -> LayerDrawable(arrayOf(top, bottom))
            top == null -> bottom
            else -> top
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the fields set by the factory across configuration changes, since they are never
        // written to a Bundle.
        setRetainInstance(true)
    }

    override fun createDialogView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // With no menu, for example after the process was recreated without the factory, the
        // dialog closes itself and builds no view.
        if (menu == null) {
            dismissAllowingStateLoss()
            return null
        }
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        topColored = ThemeUtils.resolveBoolean(R.attr.context_menu_top_colored, activity!!)
        imageColored = ThemeUtils.resolveBoolean(R.attr.context_menu_image_colored, activity!!)
        itemColor = ThemeUtils.resolveColor(R.attr.context_menu_item_color, activity!!)
        itemColorPressed = ThemeUtils.resolveColor(R.attr.context_menu_item_color_pressed,
                activity!!)
        cornerRadius = ThemeUtils.resolveDimension(R.attr.context_menu_corner_radius, activity!!)

        // Copies the items into a list and sorts them by order, so both the list and the buttons
        // appear in ascending order.
        val orderedMenu = (0 until menu!!.size()).mapTo(ArrayList()) { menu!!.getItem(it) }
        orderedMenu.sortWith(Comparator { o1, o2 -> compareOrder(o1.order, o2.order) })

        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        root.background = DrawableUtils.tintDrawable(
                ThemeUtils.resolveDrawable(R.attr.context_menu_background, activity!!),
                cornerRadius,
                resources
        )

        // The header is shown only when info is given. A header click dismisses the dialog and
        // runs headerAction. Without an action, the arrow hint is hidden and the header does not
        // respond to clicks.
        if (info != null) {
            topPanel = createTopPanel(inflater!!, root)
            root.addView(topPanel)

            addSpacer(root, R.attr.context_menu_list_divider_top_style)

            if (headerAction == null) {
                topPanel!!.findViewById<View>(R.id.imageArrow).visibility = View.GONE
            } else {
                topPanel!!.setOnClickListener {
                    dismissAllowingStateLoss()
                    headerAction?.invoke()
                }
            }
        } else {
            // rounded corners from top
            addSeparator(root, false)
        }

        val listView = ListView(activity, null, R.attr.context_menu_list_style)

        // items ordered from 262144 up are shown as buttons at the bottom
        bottomItems = (0 until orderedMenu.size)
                .filter { orderedMenu[it].order >= 262144 }
                .map { orderedMenu[it] }

        // The top shadow needs a header above the list, and the bottom shadow needs buttons below
        // it. Example: a header and no bottom items gives only the top shadow.
        val listDrawable = createShadowDrawable(topPanel != null, !bottomItems!!.isEmpty())
        if (listDrawable == null) {
            // Height 0 with weight 1 lets the list take whatever height remains between the header
            // and the bottom panel.
            val llp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0).apply {
                weight = 1f
            }
            listView.layoutParams = llp
            root.addView(listView)
        } else {
            // list view is wrapped so the shadow drawable is drawn over it
            val listShadow = FrameLayout(activity!!)
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    0).apply { weight = 1f }
            listShadow.layoutParams = lp
            listShadow.foreground = listDrawable

            listView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            listShadow.addView(listView)

            root.addView(listShadow)
        }

        // Rows draw their own ripple backgrounds, so the list's selector is made transparent to
        // avoid a second highlight.
        listView.selector = ColorDrawable(Color.TRANSPARENT)

        listView.onItemClickListener = this
        listView.divider = ThemeUtils.resolveDrawable(R.attr.context_menu_list_divider, activity!!)
        listView.dividerHeight = ThemeUtils.resolveDimension(R.attr.context_menu_list_divider_height,
                activity!!)
        listView.setPadding(0, 0, 0, 0)

        // Views are added in this order, so the bottom panel or closing strip always ends up below
        // the list.
        if (!bottomItems!!.isEmpty()) {
            bottomPanel = createButtons(inflater!!, root.context, bottomItems!!)
            addSpacer(root, R.attr.context_menu_list_divider_bottom_style)
            root.addView(bottomPanel)
        } else {
            // add bottom line
            addSeparator(root, true)
        }

        // This is the complement of bottomItems, so each item appears exactly once. Example:
        // orders 50, 100 and 262144 give list rows 50 and 100 and one button for 262144.
        val topMenuItems = orderedMenu.filterTo(ArrayList()) {
            it.order < 262144 }

        val arrayList = ListUtils.toArrayList(topMenuItems)
        adapter = MenuAdapter(arrayList)
        listView.adapter = adapter

        // The first colour filter is applied immediately, before any host callback arrives.
        applyColorFilter(AbsMainActivity.getAccentColorFilter())

        // In popup mode, the window is anchored to the top-right corner with its own animation,
        // and the 5dp margins are converted to pixels for the root layout.
        if (popupMode) {
            val window = dialog!!.window!!
            val wlp = window.attributes
            wlp.gravity = Gravity.TOP or Gravity.RIGHT
            wlp.windowAnimations = R.style.DialogOptionsMenuAnimation
            dialog?.window?.attributes = wlp
            val marginTopPx = ThemeUtils.dpToPx(marginTop)
            val marginRightPx = ThemeUtils.dpToPx(marginRight)
            val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = marginTopPx
                rightMargin = marginRightPx
            }
            root.layoutParams = lp
            if (Build.VERSION.SDK_INT < 21) {
                // before Lollipop the margins are applied as padding of a wrapper
                val c = FrameLayout(activity!!)

                c.setPadding(0, marginTopPx, marginRightPx, 0)
                c.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                c.addView(root)
                return c
            }
        }

        return root
    }

    /**
     * Stops colour callbacks once the view and its panels are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        if (activity is AbsMainActivity) {
            (activity as AbsMainActivity).removeColorFilterCallback(this)
        }
    }

    /**
     * The dialog is dismissed first, then the listener is told. itemClickListener must be set
     * before any item can be clicked, because it is force-unwrapped.
     */
    private fun onMenuItemSelected(item: MenuItem) {
        dismissAllowingStateLoss()
        itemClickListener!!.onMenuItemClick(item)
    }

    /**
     * Runs for every dismissal, including those caused by an item or header click.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        dismissListener?.onAction()
    }

    /**
     * The list has no header views, so the click position indexes the adapter directly.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        onMenuItemSelected(adapter!!.getItemAt(position))
    }

    /**
     * Binds the list-area items to contextmenu_item rows. It reads the row colours and
     * imageColored from the enclosing dialog.
     */
    private inner class MenuAdapter(
            items: ArrayList<MenuItem>)
        : ItemListAdapter<MenuItem>(activity!!, items) {

        override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
            // Recycled rows are reused, but the background is rebuilt on each bind, so a colour
            // change takes effect after notifyDataSetChanged.
            val v = cv ?: inflateView(R.layout.contextmenu_item, parent)
            v.background = createRippleDrawable(itemColor, itemColorPressed)
            val item = getItemAt(position)


            v.findViewById<TextView>(R.id.text).text = item.title
            val image = v.findViewById<ImageView>(R.id.imageIcon)

            if (imageColored) {
                image.setColorFilter(AbsMainActivity.getAccentColorFilter())
            }
            image.setImageDrawable(item.icon)
            return v
        }
    }
}
