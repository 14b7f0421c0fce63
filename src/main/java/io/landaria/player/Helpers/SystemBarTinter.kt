package io.landaria.player.Helpers

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.graphics.ColorUtils
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ViewUtils
import kotlin.math.max

class SystemBarTinter(private val activity: Activity, themeKey: Int = 0, color: Int? = null) {

    class PaddedView(
        private val view: View,
        private val bottomPadding: Boolean,
        private val rightPadding: Boolean,
        private val leftPadding: Boolean,
        private val marginOffset: Boolean
    ) {
        private val originalInsets = Rect()

        /**
         * Originals are captured once so applyOffset always adds insets to them and repeated calls
         * never accumulate. With marginOffset the layout params must already be
         * MarginLayoutParams, or the cast throws.
         */
        init {
            if (marginOffset) {
                val params = view.layoutParams as ViewGroup.MarginLayoutParams
                originalInsets.left = params.leftMargin
                originalInsets.top = params.topMargin
                originalInsets.right = params.rightMargin
                originalInsets.bottom = params.bottomMargin
            } else {
                originalInsets.left = view.paddingLeft
                originalInsets.top = view.paddingTop
                originalInsets.right = view.paddingRight
                originalInsets.bottom = view.paddingBottom
            }
        }

        fun applyOffset(rect: Rect) {
            var left = originalInsets.left
            if (leftPadding) left += rect.left
            var right = originalInsets.right
            if (rightPadding) right += rect.right
            var bottom = originalInsets.bottom
            if (bottomPadding) bottom += rect.bottom

            if (marginOffset) {
                val params = view.layoutParams as ViewGroup.MarginLayoutParams
                params.leftMargin = left
                params.rightMargin = right
                params.bottomMargin = bottom
                view.layoutParams = params
            } else {
                // Top padding always stays at its original value.
                view.setPadding(left, originalInsets.top, right, bottom)
            }
        }

        /**
         * Equality by view and flags lets InsetsDispatcher skip a second registration of the same
         * view.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PaddedView) return false
            return view == other.view
                    && bottomPadding == other.bottomPadding
                    && rightPadding == other.rightPadding
                    && leftPadding == other.leftPadding
                    && marginOffset == other.marginOffset
        }

        override fun hashCode(): Int {
            var result = view.hashCode()
            result = 31 * result + (if (bottomPadding) 1 else 0)
            result = 31 * result + (if (rightPadding) 1 else 0)
            result = 31 * result + (if (leftPadding) 1 else 0)
            result = 31 * result + (if (marginOffset) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "Content(view=$view, isBottomPadding=$bottomPadding, isRightPadding=$rightPadding, isLeftPadding=$leftPadding, isMarginOffset=$marginOffset)"
        }
    }

    interface OnInsetsChangedListener {
        fun onInsetsChanged(rect: Rect)
    }

    // Navigation bar colors for the left, right and bottom positions.
    private var leftColor = 0
    private var rightColor = 0
    private var bottomColor = 0

    // Mode: -1=no base color, 1=tinted, 2=transparent, 3=blended with the content color, 4=animating.
    private var mode = -1
    private var navigationBarColor: Int? = null
    private var lightNavigation: Boolean? = null
    private var overlapNavigation = false

    // Color blended under the base color in mode 3.
    private var contentColor = 0

    // Base color for the current position, and the animation's end and start colors.
    private var baseColor: Int? = null
    private var colorEnd: Int? = null
    private var colorStart: Int? = null

    // Inset dispatchers by page.
    private var contentMap: MutableMap<Int, InsetsDispatcher>? = null

    private var lastRect = Rect()
    private var stableRect = Rect()

    // Which side (bottom/right/left/3=no nav bar) the navigation bar is currently on.
    private var position = 3

    // Height (or width) of the navigation bar from the last insets.
    private var edgeSize = 0

    // Overlay drawn over the navigation bar area when it is not overlapped.
    private var overlayLayout: FrameLayout? = null

    private fun blendColors(color: Int, layerColor: Int): Int {
        var r = Color.red(color).toFloat()
        var g = Color.green(color).toFloat()
        var b = Color.blue(color).toFloat()
        val a = Color.alpha(layerColor)

        val layerR = Color.red(layerColor)
        val layerG = Color.green(layerColor)
        val layerB = Color.blue(layerColor)

        // A layer channel above 128 brightens the channel by 1 + 0.05 * (layer - 128), and one
        // below 128 darkens it by 1 + 0.05 * layer; exactly 128 leaves it alone. E.g. color red
        // 100 under layer red 138 gives 100 * 1.5 = 150, and under layer red 20 gives 100 / 2 =
        // 50.
        if (layerR > 128f)
            r *= 1 + (0.05f * (layerR - 128f))
        else if (layerR < 128f)
            r /= 1 + (0.05f * layerR)

        if (layerG > 128f)
            g *= 1 + (0.05f * (layerG - 128f))
        else if (layerG < 128f)
            g /= 1 + (0.05f * layerG)

        if (layerB > 128f)
            b *= 1 + (0.05f * (layerB - 128f))
        else if (layerB < 128f)
            b /= 1 + (0.05f * layerB)

        // If any channel passed 255, all three are scaled by the same factor so the largest is 255
        // and the hue ratio is kept. The result takes its alpha from the layer.
        val max = max(max(r, g), b)
        if (max > 255) {
            r = r / max * 255
            g = g / max * 255
            b = b / max * 255
        }

        return Color.argb(a, r.toInt(), g.toInt(), b.toInt())
    }

    init {
        loadColors(themeKey, color)
    }

    // Calculate the background color to use behind the current content.
    private fun interpolateColor(fraction: Float? = null): Int? {
        return when (mode) {
            // Animation: blend between the start and end colors.
            4 -> {
                if (colorStart != null && colorEnd != null && fraction != null)
                    ColorUtils.blendARGB(colorStart!!, colorEnd!!, fraction)
                else
                    null
            }

            // Base color with stretched alpha, blended over the content color.
            3 -> if (baseColor != null) {
                // Alpha 128..255 is stretched to 1..255 by (a - 128) * 2 + 1, e.g. 128 -> 1 and
                // 255 -> 255, so the result stays in the range setAlphaComponent accepts.
                val fullAlpha = ((Color.alpha(baseColor!!) - 128) * 2) + 1
                blendColors(contentColor, ColorUtils.setAlphaComponent(baseColor!!, fullAlpha))
            } else
                null

            // Base color with stretched alpha.
            1 -> if (baseColor != null) {
                // Alpha 1..127 is stretched to 3..255 by a * 2 + 1, e.g. 64 -> 129 and 127 -> 255.
                val fullAlpha = (Color.alpha(baseColor!!) * 2) + 1
                ColorUtils.setAlphaComponent(baseColor!!, fullAlpha)
            } else
                null

            // Transparent.
            2 -> Color.TRANSPARENT

            // No base color.
            else -> null
        }
    }

    // Check if the background is light enough to require dark icons.
    private fun isLightBackground(color: Int?): Boolean? {
        return color?.let {
            if (mode != 2) {
                (0.2126 * Color.red(it) + 0.7152 * Color.green(it) + 0.0722 * Color.blue(it)) * Color.alpha(it) / 65025 > 0.8f
            } else {
                // In transparent mode icons count as light for any base color except 0xFFFFFF, the
                // default loadColors fills in.
                baseColor != 0xFFFFFF
            }
        }
    }

    // Detect which side the navigation bar is on from the insets.
    private fun resolveSide(rect: Rect): Int {
        // Checked bottom, right, then left; the first non-zero side wins. Also updates edgeSize as
        // a side effect.
        return when {
            rect.bottom != 0 -> {
                edgeSize = rect.bottom
                0 // Bottom.
            }
            rect.right != 0 -> {
                edgeSize = rect.right
                1 // Right.
            }
            rect.left != 0 -> {
                edgeSize = rect.left
                2 // Left.
            }
            else -> {
                edgeSize = 0
                3 // No navigation bar.
            }
        }
    }

    private fun buildSideRect(edge: Int): Rect {
        val rect = Rect(0, 0, 0, 0)
        when (position) {
            0 -> rect.bottom = edge // Bottom.
            1 -> rect.right = edge // Right.
            2 -> rect.left = edge // Left.
        }
        return rect
    }

    // The base color the current position calls for, before any adaptive transition.
    private fun pickColorForPosition(): Int? {
        return when (position) {
            0 -> bottomColor // Bottom.
            1 -> rightColor // Right.
            2 -> leftColor // Left.
            else -> null // No navigation bar.
        }
    }

    // Switch the base color and refresh the navigation bar and icon theme.
    private fun setBaseColor(color: Int?) {
        baseColor = color

        if (baseColor != null) {
            val newMode = computeMode()
            if (newMode != mode)
                setMode(newMode)

            val newColor = interpolateColor(null)
            if (newColor != navigationBarColor)
                applyNavigationColor(newColor)

            val light = isLightBackground(newColor)
            if (light != lightNavigation)
                applyNavigationTheme(light, newColor)
        }
    }

    // Decide the mode from the alpha of the current base color.
    private fun computeMode(): Int {
        return if (baseColor != null) {
            val alpha = Color.alpha(baseColor!!)
            // Alpha 0 -> transparent, 1..127 -> tinted, 128..255 -> blended. The 0xFFFFFF default
            // from loadColors has alpha 0, so it means transparent.
            if (alpha == 0)
                2 // Transparent.
            else if (alpha !in 1..127)
                3 // Blended with the content color.
            else
                1 // Tinted with the base color.
        } else
            -1 // No base color.
    }

    // Apply the mode and update the overlay layout.
    private fun setMode(newMode: Int) {
        // Mode is stored after the checks; with the overlay in use, transparent mode hides it, and
        // leaving transparent mode or entering animation mode shows it.
        if (!overlapNavigation) {
            when {
                newMode == 2 -> overlayLayout?.let { it.visibility = View.GONE } // Hide the side overlay.
                mode == 2 || newMode == 4 -> overlayLayout?.let { it.visibility = View.VISIBLE } // Show the side overlay.
            }
        }
        mode = newMode
    }

    // Move the insets and the overlay to the side the navigation bar occupies.
    private fun applyPosition(newPosition: Int) {
        position = newPosition
        val height = if (position == 3) 0 else edgeSize
        val rect = buildSideRect(height)

        // Rect compares by value, so pages are notified only when the inset actually changes.
        // contentMap must have been created by setup().
        if (rect != lastRect) {
            contentMap!!.forEach { (_, value) ->
                value.updateRect(rect, position)
            }
            lastRect = rect
        }

        if (!overlapNavigation) {
            // Create the overlay if it has not been created yet.
            if (overlayLayout == null)
                attachOverlay()

            if (position == 3) {
                overlayLayout!!.visibility = View.GONE
            } else {
                val params: FrameLayout.LayoutParams
                when (position) {
                    0 -> {
                        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height)
                        // Attach the overlay to the bottom edge.
                        params.gravity = Gravity.BOTTOM
                    }
                    else -> {
                        params = FrameLayout.LayoutParams(height, FrameLayout.LayoutParams.MATCH_PARENT)
                        // Attach the overlay to the left or right edge.
                        if (position == 2)
                            params.gravity = Gravity.LEFT
                        else
                            params.gravity = Gravity.RIGHT
                    }
                }

                // Position the overlay above the navigation bar.
                overlayLayout!!.layoutParams = params
                overlayLayout!!.visibility = View.VISIBLE
            }
        }

        // Pick the color for the new side.
        if (overlapNavigation || position != 3) {
            val newColor = pickColorForPosition()
            if (newColor != baseColor)
                setBaseColor(newColor)
        }
    }

    // Moves the animated navigation bar color to the given fraction between the start and end colors.
    fun onSlide(fraction: Float) {
        // Nothing to animate.
        if (mode != 4 || colorStart == colorEnd)
            return

        val newColor = interpolateColor(fraction)
        applyNavigationColor(newColor)
        // Light navigation bar icons are available from Android 8.0.
        if (Build.VERSION.SDK_INT >= 26) {
            val light = isLightBackground(newColor)
            if (light != lightNavigation)
                applyNavigationTheme(light, newColor)
        }
    }

    fun setContentColor(color: Int) {
        contentColor = color
        if (mode == 3) {
            val newColor = interpolateColor(null)
            applyNavigationColor(newColor)
        }
    }

    fun updateColors(themeKey: Int, color: Int? = null) {
        loadColors(themeKey, color)

        val newColor = pickColorForPosition()

        // In mode 4 the base color is reapplied even when unchanged, since computeMode never
        // returns 4 and this ends the animation.
        if (newColor != baseColor || mode == 4)
            setBaseColor(newColor)
    }

    // Prepare an animation from the current navigation bar color to the color of the given theme.
    fun applyAdaptiveColors(themeKey: Int, animate: Boolean = true, color: Int? = null) {
        // Already animating.
        if (mode == 4)
            return

        loadColors(themeKey, color)

        // With no nav bar, colors are loaded but the animation is never entered.
        if (position == 3) return

        // Start animation from this color.
        colorStart = navigationBarColor

        val newBaseColor = pickColorForPosition()
        if (newBaseColor != baseColor) {
            baseColor = newBaseColor
            mode = computeMode()
        }

        // Must be computed before setMode(4), because interpolateColor reads the mode; baseColor
        // and mode are changed above without applying anything, so the bar keeps colorStart until
        // onSlide runs.
        colorEnd = interpolateColor(null)

        if (animate) { // If animation, then set icon color.
            val light = isLightBackground(colorEnd)
            if (light != lightNavigation) // Change colors of navigation bar components.
                applyNavigationTheme(light, colorEnd)

            // Before API 23, darken the end color behind light backgrounds.
            if (Build.VERSION.SDK_INT < 23 && light == true) {
                val end = colorEnd
                if (end != null)
                    colorEnd = ColorUtils.blendARGB(end, Color.BLACK, 0.5f)
            }
        }

        setMode(4) // Animation mode.
    }

    // Call when "content" needs its padding adjusted.
    fun addViewInsets(
        view: View,
        bottomPadding: Boolean = true,
        rightPadding: Boolean = true,
        leftPadding: Boolean = true,
        marginOffset: Boolean = false,
        page: Int = 0
    ) {
        if (!overlapNavigation) {
            val content =
                createContent(view, bottomPadding, rightPadding, leftPadding, marginOffset)
            if (content != null)
                getOrCreatePage(page).addContent(content)
        }
    }

    fun addListener(listener: OnInsetsChangedListener, page: Int = 0, force: Boolean = true) {
        // When overlapping, a listener is added only if force is false.
        if (!overlapNavigation || !force)
            getOrCreatePage(page).addRectListener(listener)
    }

    @JvmName("addNullableViews")
    fun addViews(list: List<PaddedView?>, page: Int = 0) = addViews(list.filterNotNull(), page)

    fun addViews(list: List<PaddedView>, page: Int = 0) {
        if (!overlapNavigation) {
            val content = getOrCreatePage(page)
            // The list is copied before iterating.
            list.toList().forEach { content.addContent(it) }
        }
    }

    // Initialises the pages and whether the navigation bar is overlapped.
    fun setup(overlap: Boolean = false, list: List<PaddedView>? = null, page: Int = 0) {
        // contentMap is replaced on every call, dropping earlier pages; it must exist before any
        // page is added.
        if (Build.VERSION.SDK_INT >= 21) {
            // Page padding mapping.
            contentMap = LinkedHashMap()

            // Padding list.
            if (list != null && !overlap)
                 addViews(list, page)

            overlapNavigation = overlap
        }
    }

    // Reads the side colors from the theme's color array.
    private fun loadColors(themeKey: Int, color: Int? = null) {
        // Defaults are white with zero alpha; array entries that are missing keep them.
        leftColor = 0xFFFFFF
        rightColor = 0xFFFFFF
        bottomColor = 0xFFFFFF

        // A non-null color is used as the int-array resource id in place of the theme lookup.
        val resource = color ?: ThemeUtils.resolveResourceId(themeKey, activity)
        if (resource != 0) {
            val colors = activity.resources.getIntArray(resource)

            if (colors.isNotEmpty()) {
                bottomColor = colors[0]
                if (colors.size > 1) {
                    rightColor = colors[1]
                    if (colors.size > 2)
                        leftColor = colors[2]
                }
            }

            // Before API 26 the second triple of colors, if present, is used.
            if (Build.VERSION.SDK_INT < 26 && colors.size > 3) {
                bottomColor = colors[3]
                if (colors.size > 4) {
                    rightColor = colors[4]
                    if (colors.size > 5)
                        leftColor = colors[5]
                }
            }
        }
    }

    // Set the navigation bar color.
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun applyNavigationColor(color: Int?) {
        // Recorded even for null, so setBaseColor's comparison stays in step; the color goes to
        // the window bar when overlapping, otherwise to the overlay.
        navigationBarColor = color

        if (color != null) {
            if (overlapNavigation) {
                // Set the bar color.
                activity.window.navigationBarColor = color
            } else
                overlayLayout?.setBackgroundColor(color)
        }
    }

    private fun applyNavigationTheme(light: Boolean?, color: Int?) {
        // Stored even when null so later comparisons against it see the change.
        lightNavigation = light
        if (light == null)
            return

        // Below 26 there is no light-icon flag, so a light background is instead darkened half-way
        // to black; a dark one needs nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            val view = activity.window.decorView
            if (light)
                view.systemUiVisibility =
                        view.systemUiVisibility or (View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
            else
                view.systemUiVisibility =
                        view.systemUiVisibility and (View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv())
        } else {
            if (!light)
                return

            // Show the overlay behind the darkened color.
            if (mode == 2) overlayLayout?.visibility = View.VISIBLE

            if (color != null) {
                val newColor = ColorUtils.blendARGB(color, Color.BLACK, 0.5f)
                applyNavigationColor(newColor)
            }
        }
    }

    private fun getOrCreatePage(page: Int): InsetsDispatcher {
        var content = contentMap!![page]
        if (content == null) {
            content = InsetsDispatcher()
            // Every new page is primed with the last rect at once, so the lateinit scaledRect is
            // set before addContent or addRectListener read it.
            content.updateRect(lastRect, position)
            contentMap!![page] = content
        }
        return content
    }

    // Add the overlay to the decor view once.
    private fun attachOverlay() {
        // Checked again under the lock so the overlay is added to the decor view at most once; it
        // starts hidden.
        synchronized(this) {
            if (overlayLayout == null) {
                val layout = FrameLayout(activity)
                overlayLayout = layout
                overlayLayout!!.visibility = View.GONE

                // Add a layer above the navigation bar.
                val content = activity.window.decorView
                (content as ViewGroup).addView(overlayLayout)
            }
        }

        // Layer is shown on update.
    }

    // Installs the insets listener; returns false if it could not be installed.
    fun installInsetsListener(): Boolean {
        if (Build.VERSION.SDK_INT < 21)
            return false

        try {
            // Listener for moving the insets to the required position.
            activity.window.navigationBarColor = Color.TRANSPARENT
            activity.window.decorView.setOnApplyWindowInsetsListener(object : View.OnApplyWindowInsetsListener {
                override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets? {
                    // Determine the navigation bar orientation and set the side padding.
                    var rect = Rect(insets.stableInsetLeft, 0, insets.stableInsetRight, insets.stableInsetBottom)
                    val newPosition = resolveSide(rect)

                    val dispatchInsets: WindowInsets?
                    if (!overlapNavigation) {
                        when (newPosition) {
                            // This branch is tested before the side branches, so the nav side is
                            // zeroed only when the side changes; otherwise the previously zeroed
                            // rect is reused, which keeps stableRect always holding a zero on the
                            // nav bar side.
                            position -> if (newPosition != 3)
                                // Same side as before: reuse the last insets.
                                rect = stableRect
                            0 ->
                                // No bottom padding when the navigation bar is on the bottom.
                                rect.bottom = 0
                            1 ->
                                // No right padding when the navigation bar is on the right.
                                rect.right = 0
                            2 ->
                                // No left padding when the navigation bar is on the left.
                                rect.left = 0
                        }

                        stableRect = rect
                        dispatchInsets = view.onApplyWindowInsets(
                            insets.replaceSystemWindowInsets(
                                rect.left,
                                rect.top,
                                rect.right,
                                rect.bottom
                            )
                        )
                    } else {
                        // Leave the insets untouched.
                        dispatchInsets = view.onApplyWindowInsets(insets)
                    }

                    // Runs after the insets have been dispatched to the children, and only on a
                    // side change; applyPosition relies on edgeSize that resolveSide just set.
                    if (position != newPosition)
                        applyPosition(newPosition)

                    return dispatchInsets
                }
            })

            // Cutout short-edge layout is requested only when insets are handled here.
            if (!overlapNavigation && Build.VERSION.SDK_INT >= 28)
                activity.window.attributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES

            return true
        } catch (e: Exception) {
            CrashReporter.ignore(e)
        }
        return false
    }

    class InsetsDispatcher {
        private val scales = floatArrayOf(1f, 1f, 1f, 1f)
        private lateinit var scaledRect: Rect
        private val contents = arrayListOf<PaddedView>()
        private val listeners = arrayListOf<OnInsetsChangedListener>()

        fun updateRect(rect: Rect, side: Int) {
            // Copied so the caller's rect is never modified; side 3 leaves the copy unchanged.
            scaledRect = Rect(rect)

            when (side) {
                0 -> {
                    // The part of the inset dropped by the scale is added to the opposite field,
                    // e.g. bottom 48 with scale 0.5 gives bottom 24 and top + 24. With every scale
                    // at 1 the copy equals rect.
                    val scaled = (rect.bottom * scales[0]).toInt()
                    scaledRect.bottom = scaled
                    scaledRect.top += rect.bottom - scaled
                }
                1 -> {
                    val scaled = (rect.right * scales[1]).toInt()
                    scaledRect.right = scaled
                    scaledRect.left += rect.right - scaled
                }
                2 -> {
                    val scaled = (rect.left * scales[2]).toInt()
                    scaledRect.left = scaled
                    scaledRect.right += rect.left - scaled
                }
            }

            // Every page's views and listeners get the same scaled rect on each update.
            contents.forEach { it.applyOffset(scaledRect) }
            listeners.forEach { it.onInsetsChanged(scaledRect) }
        }

        fun addContent(content: PaddedView) {
            if (!contents.contains(content)) {
                contents.add(content)
                content.applyOffset(scaledRect)
            }
        }

        fun addRectListener(listener: OnInsetsChangedListener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
                listener.onInsetsChanged(scaledRect)
            }
        }
    }

    companion object {
        fun create(
            activity: Activity,
            color: Int? = null,
            list: List<PaddedView>? = null,
            singleSide: Boolean = false
        ): SystemBarTinter? {
            if (Build.VERSION.SDK_INT < 21)
                return null

            if (hasNavigationBar(activity)) {
                val tinter = SystemBarTinter(activity, color = color)
                // The navigation bar is overlapped outside portrait layouts.
                val overlap = !isPortrait(activity)
                tinter.setup(overlap, list)
                // Null is returned when listener install fails, or when singleSide is requested
                // and the bar would be overlapped.
                if (tinter.installInsetsListener() && (!singleSide || !overlap))
                    return tinter
            }
            return null
        }

        fun applyToView(activity: Activity, tinter: SystemBarTinter? = null, viewId: Int = R.id.statusBar, keepView: Boolean = false) {
            val view = activity.findViewById<View>(viewId)
            if (view != null) {
                // Without a tinter, the view is hidden unless keepView is set.
                if (tinter != null || keepView)
                    // Status bar height.
                    with(ViewUtils) { view.setHeight(AbsMainActivity.getStatusBarHeight(activity.resources)) }
                else
                    view.visibility = View.GONE
            }
        }

        fun createContent(
            view: View?,
            bottomPadding: Boolean = true,
            rightPadding: Boolean = true,
            leftPadding: Boolean = true,
            marginOffset: Boolean = false
        ): PaddedView? {
            return view?.let {
                PaddedView(
                    it,
                    bottomPadding,
                    rightPadding,
                    leftPadding,
                    marginOffset
                )
            }
        }

        @SuppressLint("PrivateApi")
        private fun readMainKeysProperty(): Boolean? {
            return try {
                val cls = Class.forName("android.os.SystemProperties")
                val method = cls.getMethod("get", String::class.java)
                method.isAccessible = true
                val result = method.invoke(null, "qemu.hw.mainkeys") as String
                // "1" marks hardware keys, so no nav bar; any other value or a failure yields null
                // and hasNavigationBar falls back to the config resource.
                when (result) {
                    "1" -> false
                    "0" -> true
                    else -> null
                }
            } catch (ignore: Exception) {
                null
            }
        }

        fun hasNavigationBar(context: Context): Boolean {
            val id = context.resources.getIdentifier("config_showNavigationBar", "bool", "android")
            return if (id != 0) {
                val result = readMainKeysProperty()
                result ?: context.resources.getBoolean(id)
            } else
                !ViewConfiguration.get(context).hasPermanentMenuKey()
        }

        fun isPortrait(context: Context): Boolean {
            // Screens 600dp or wider count as portrait in any orientation, so they are never
            // overlapped.
            return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT || context.resources.configuration.smallestScreenWidthDp >= 600
        }
    }
}
