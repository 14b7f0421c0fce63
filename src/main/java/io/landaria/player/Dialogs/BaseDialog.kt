/*
 * Base for app dialogs that sizes the window, can draw its own elevated background, forwards
 * volume keys to the host, and shows itself through a fragment transaction. onCreateView takes the
 * subclass view from createDialogView. It wraps that view in a padded, shadowed frame, or lightens
 * the window behind when the host asks for it, and can add a bottom padding frame. onResume then
 * sizes the window. A lighten layer added in onCreateView is removed in onDestroy.
 */
package io.landaria.player.Dialogs

import android.annotation.TargetApi
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.WindowDimmer
import io.landaria.player.Utils.DrawableUtils
import io.landaria.player.Utils.ThemeUtils

abstract class BaseDialog : DialogFragment() {

    /**
     * Bottom padding in dp; 0 means the view is returned without the extra wrapping frame.
     */
    open val contentPadding = 0
    /**
     * In pixels once onCreateView has run; a starting value of 0 selects the theme's
     * dialog_shadow_radius.
     */
    private var dialogPadding = 0
    /**
     * The elevated frame needs API 21+, and it is switched off when the host lightens the screen
     * behind the dialog.
     */
    private var useElevation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    private var lightenLayer: WindowDimmer? = null

    protected abstract fun createDialogView(
        layoutInflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null state means a fresh creation, so the view event is not sent again when the dialog
        // is restored after recreation.
        if (savedInstanceState == null) {
            App.analyticManager.sendEvent("dialog_view") { putString("name", this@BaseDialog.javaClass.name) }
        }
    }

    fun getPluralString(id: Int, count: Int): String {
        // count is both the plural selector and the format argument, e.g. count 3 picks the
        // "other" form and fills %d with 3.
        return resources.getQuantityString(id, count, count)
    }

    /**
     * Only the ACTION_DOWN of a volume key is consumed and passed to the host activity, and only
     * when the host is an AbsMainActivity. Every other key returns false, so the dialog handles it
     * as usual.
     */
    private val volumeKeyListener = object : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
            if (activity is AbsMainActivity) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        activity!!.onKeyDown(keyCode, event)
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * MATCH_PARENT is negative, so with both defaults onResume leaves the window size alone.
     */
    protected open fun getDialogHeight(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    protected open fun getDialogWidth(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    /**
     * The ratios are used only when the requested size is at least the screen size.
     */
    protected open fun getHeightRatio(): Float {
        return if (ThemeUtils.isLandscape()) 0.9f else 0.8f
    }

    protected open fun getWidthRatio(): Float {
        return 0.9f
    }

    protected fun getVolumeKeyListener(): DialogInterface.OnKeyListener {
        return volumeKeyListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        dialogPadding = when (dialogPadding) {
            0 -> ThemeUtils.resolveDimension(R.attr.dialog_shadow_radius, context!!)
            else -> ThemeUtils.dpToPx(dialogPadding)
        }
        if (activity is AbsMainActivity) {
            val mainActivity = activity as AbsMainActivity
            // The dim is cleared and a WindowDimmer is registered with the activity instead.
            // Elevation is turned off so no shadow frame is built.
            if (mainActivity.isDialogBehindLighten()) {
                dialog!!.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                lightenLayer = WindowDimmer(dialog!!.window!!, R.drawable.lighten_layer_dialog)
                mainActivity.addLightenLayer(lightenLayer!!)
                useElevation = false
            }
        }
        val view: View? = when {
            // The subclass view is inflated into a new FrameLayout that becomes the root; if
            // createDialogView returns null, the frame is left empty.
            useElevation -> FrameLayout(activity!!).also {
                createDialogView(inflater, it, bundle)?.apply {
                    applyDialogBackground(dialogPadding, this, it)
                }
            }
            else -> {
                createDialogView(inflater, container, bundle)
            }
        }
        return when (contentPadding) {
            0 -> view
            else -> view?.let { wrapInLayout(it, contentPadding) }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected fun applyDialogBackground(dialogPadding: Int, view: View, layout: FrameLayout) {
        // Only a view without its own background gets one. It is the windowBackground of the
        // theme's dialogTheme, tinted and given the dialog_background_corner_radius corners.
        if (view.background == null) {
            val attrsArray = intArrayOf(android.R.attr.windowBackground)
            val array = activity!!.obtainStyledAttributes(
                ThemeUtils.resolveResourceId(
                    android.R.attr.dialogTheme,
                    activity!!
                ), attrsArray
            )
            val backgroundDrawable = array.getDrawable(0)
            array.recycle()
            view.setBackgroundDrawable(
                DrawableUtils.tintDrawable(
                    backgroundDrawable,
                    ThemeUtils.resolveDimension(R.attr.dialog_background_corner_radius, context!!),
                    resources
                )
            )
        }
        if (view.layoutParams == null) {
            view.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.CENTER }
        } else if (view.layoutParams is FrameLayout.LayoutParams) {
            (view.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
        }

        // The window is made transparent so only the view's own background and shadow show.
        // Elevation equals the padding so the shadow fits inside it.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.elevation = dialogPadding.toFloat()
        layout.addView(view)
        layout.setPadding(dialogPadding, dialogPadding, dialogPadding, dialogPadding)
        layout.clipToPadding = false
    }

    private fun wrapInLayout(view: View, padding: Int): ViewGroup {
        return FrameLayout(activity!!).apply {
            clipToPadding = false
            // Only the bottom is padded, converted from dp, and the window background is set to
            // the same transparent drawable.
            setPadding(0, 0, 0, ThemeUtils.dpToPx(padding))
            background = ColorDrawable(Color.TRANSPARENT)
            dialog!!.window!!.setBackgroundDrawable(background)
            addView(view)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Attached here because the Dialog object exists by this point.
        dialog?.setOnKeyListener(volumeKeyListener)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        showDialog(manager, tag)
    }

    fun showDialog(manager: FragmentManager, tag: String?) {
        DialogShower.showSafely(manager, tag, this)
    }

    fun isStateInvalid(): Boolean {
        return !isAdded || activity == null || view == null
    }

    override fun onResume() {
        super.onResume()
        val width = getDialogWidth()
        val height = getDialogHeight()
        // Example: a 1200px request on a 1080px-wide screen becomes 1080 × 0.9 = 972. With
        // elevation and 24px padding, it is 972 + 48 = 1020.
        if (width > 0 || height > 0) {
            val params = dialog!!.window!!.attributes
            val size = Point()
            activity!!.windowManager.defaultDisplay.getSize(size)
            if (width > 0) {
                if (width >= size.x) {
                    params.width = (size.x * getWidthRatio()).toInt()
                } else {
                    params.width = width
                }
                if (useElevation) {
                    params.width += dialogPadding * 2
                }
            }
            if (height > 0) {
                if (height >= size.y) {
                    params.height = (size.y * getHeightRatio()).toInt()
                } else {
                    params.height = height
                }
                if (useElevation) {
                    params.height += dialogPadding * 2
                }
            }
            dialog!!.window!!.attributes = params
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // lightenLayer is set only when the host was an AbsMainActivity, so the cast matches the
        // host that added it.
        lightenLayer?.apply {
            val activity = activity as AbsMainActivity
            activity.removeLightenLayer(this)
        }
    }

    interface DialogCallback {
        fun onAction()
    }

    companion object DialogShower {
        fun showDialog(manager: FragmentManager, tag: String?, dialog: DialogFragment) = showSafely(manager, tag, dialog)

        fun showSafely(manager: FragmentManager, tag: String?, dialog: DialogFragment) {
            // Sets the private DialogFragment flag "l0" before adding the dialog through a transaction
            try {
                // Sets DialogFragment's mShownByMe flag by reflection, as DialogFragment.show()
                // does, before adding the fragment. If the field is missing or access is refused,
                // the error is logged and then thrown as an IllegalStateException.
                val isRemovingField = DialogFragment::class.java.getDeclaredField("mShownByMe")
                isRemovingField.isAccessible = true
                isRemovingField.setBoolean(dialog, true)
            } catch (e: NoSuchFieldException) {
                AppLogger.error(e)
                throw IllegalStateException(e)
            } catch (e: IllegalAccessException) {
                AppLogger.error(e)
                throw IllegalStateException(e)
            }
            val ft = manager.beginTransaction()
            ft.add(dialog, tag)
            // Committing with state loss allowed lets the dialog be shown even after the host has
            // saved its state.
            ft.commitAllowingStateLoss()
        }
    }
}
