package io.landaria.player.Utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.WindowManager
import io.dropp.player.R
import io.landaria.player.App

/**
 * Theme attributes, strings and screen facts. Sizes and the screen class come from the system
 * configuration, so they are readable before App is created.
 */
object ThemeUtils {

    private var tablet: Boolean? = null
    private var landscape: Boolean? = null

    /**
     * Called by App on a configuration change: the cached screen class and orientation are read
     * again.
     */
    fun refresh() {
        val configuration = Resources.getSystem().configuration
        tablet = configuration.smallestScreenWidthDp >= 600
        landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    fun isTablet(): Boolean = tablet ?: run { refresh(); tablet!! }

    fun isLandscape(): Boolean = landscape ?: run { refresh(); landscape!! }

    fun isWideScreen() = Resources.getSystem().configuration.screenWidthDp >= 720

    fun isArmVersion() = Build.SUPPORTED_ABIS.any { it.startsWith("arm") }

    fun isX86Version() = Build.SUPPORTED_ABIS.any { it.startsWith("x86") }

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    fun getScreenWidth(windowManager: WindowManager) = Point().also { windowManager.defaultDisplay.getSize(it) }.x

    fun getScreenHeight(windowManager: WindowManager) = Point().also { windowManager.defaultDisplay.getSize(it) }.y

    /**
     * A system dimension such as "navigation_bar_height" in pixels, or defaultValue when the
     * platform has none.
     */
    fun getDimensionByName(name: String, defaultValue: Int): Int {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier(name, "dimen", "android")
        return if (id != 0) resources.getDimensionPixelSize(id) else defaultValue
    }

    /**
     * The edge in pixels that covers are decoded to, from the "coversize" setting.
     */
    fun getCoverSize() = App.preferences.getInt("coversize", 600)

    fun getString(res: Int): String = App.instance.getString(res)

    fun getQuantityString(res: Int, quantity: Int): String =
            App.instance.resources.getQuantityString(res, quantity, quantity)

    @JvmStatic
    fun resolveResourceId(attr: Int, context: Context) = withAttr(attr, context) { it.getResourceId(0, 0) }

    fun resolveBoolean(attr: Int, context: Context, defaultValue: Boolean = false) =
            withAttr(attr, context) { it.getBoolean(0, defaultValue) }

    fun resolveDimension(attr: Int, context: Context) = withAttr(attr, context) { it.getDimensionPixelSize(0, 0) }

    /**
     * Reads a float, or a dimension in pixels.
     */
    fun resolveFloat(attr: Int, context: Context) = withAttr(attr, context) {
        if (it.peekValue(0)?.type == TypedValue.TYPE_DIMENSION) it.getDimension(0, 0f) else it.getFloat(0, 0f)
    }

    fun resolveInt(attr: Int, context: Context) = withAttr(attr, context) { it.getInt(0, 0) }

    fun resolveColor(attr: Int, context: Context) = withAttr(attr, context) { it.getColor(0, 0) }

    fun getThemeColorOrNull(attr: Int, context: Context): Int? =
            withAttr(attr, context) { if (it.hasValue(0)) it.getColor(0, 0) else null }

    fun resolveDrawable(attr: Int, context: Context): Drawable? = withAttr(attr, context) { it.getDrawable(0) }

    /**
     * The array resource the attribute points at: colors and numbers as values, other entries
     * (ids, drawables) as resource ids. Null when the theme has no such array.
     */
    fun resolveIntArray(attr: Int, context: Context): IntArray? {
        val id = resolveResourceId(attr, context)
        if (id == 0) return null
        val array = context.resources.obtainTypedArray(id)
        try {
            return IntArray(array.length()) { i ->
                val value = array.peekValue(i)
                if (value.resourceId == 0 || value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) value.data
                else value.resourceId
            }
        } finally {
            array.recycle()
        }
    }

    /**
     * Whether the purchase screen keeps its blocks under a transparent status bar in a light
     * theme.
     */
    fun shouldAdjustMainBlocks() = resolveBoolean(R.attr.buy_adjust_main_blocks, App.instance)

    @JvmStatic
    fun isSmartBannerPreferred() = isLandscape()

    @JvmStatic
    fun isSmartBannerRequired() = isTablet()

    private inline fun <T> withAttr(attr: Int, context: Context, read: (TypedArray) -> T): T {
        val array = context.obtainStyledAttributes(intArrayOf(attr))
        try {
            return read(array)
        } finally {
            array.recycle()
        }
    }
}
