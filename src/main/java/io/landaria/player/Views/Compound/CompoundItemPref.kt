/*
 * Builds a settings row with a title, an optional subtitle and an optional icon from
 * SettingsItemAttrs, inflating a themed layout and hiding its switch. When a dependency key is
 * given, the row is enabled only while the boolean stored under that key in App.preferences equals
 * dependsValue. A shared-preference listener, registered while the row is attached, rechecks this
 * whenever the value changes. Saving and restoring freeze only this view, and its SavedState
 * carries the dependency key and the expected value.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.ThemeUtils
import io.dropp.player.R.styleable as AppStyleables

open class CompoundItemPref @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preference key that this row's enabled state follows. With null, init never checks a
     * preference and attaching never registers a listener.
     */
    var dependency: String? = null
    /**
     * Value that the dependency preference must hold for the row to be enabled.
     */
    var dependsValue: Boolean = false
    protected val textTitle: TextView
    protected val textSubTitle: TextView

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = resources.getDimensionPixelSize(R.dimen.item_pref_min_height)

        // indices into SettingsItemAttrs
        val ta = context.obtainStyledAttributes(attrs, AppStyleables.SettingsItemAttrs, 0, 0)
        val title = ta.getString(16)
        val subTitle = ta.getString(14)
        val iconRes = ta.getResourceId(6, 0)
        val backRes = ta.getResourceId(0, 0)
        val titleColor = ta.getColor(15, 0)

        dependency = ta.getString(3)
        if (dependency != null) {
            // Defaults to true when the attribute is absent, so a dependency alone enables the row
            // while that preference is true.
            dependsValue = ta.getBoolean(4, true)
            updateEnabled()
        }



        // The typed array is released only after every attribute has been read.
        ta.recycle()

        if (backRes != 0)
            setBackgroundResource(backRes)
        else
            setBackgroundResource(ThemeUtils.resolveResourceId(R.attr.pref_inner_background, context))

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(ThemeUtils.resolveResourceId(R.attr.layout_pref_item_check, context), this, true)

        textTitle = findViewById(R.id.textCompoundTitle)
        textTitle.text = title
        if (titleColor != 0) {
            textTitle.setTextColor(titleColor)
        }
        // The inflated layout carries a switch that this row does not use.
        findViewById<View>(R.id.switchCompoundPref).visibility = View.GONE


        textSubTitle = findViewById(R.id.textCompoundSubTitle)
        textSubTitle.maxLines = 5
        if (subTitle != null) {
            // A subtitle made only of spaces or control characters hides the view; otherwise the
            // untrimmed text is shown.
            val trimmed = subTitle.trim { it <= ' ' }
            if (trimmed != "") {
                textSubTitle.setText(subTitle)
            } else {
                textSubTitle.visibility = View.GONE
            }
        } else {
            textSubTitle.visibility = View.GONE
        }

        val ivSytem = findViewById<ImageView>(R.id.imageIcon)
        if (iconRes == 0) {
            ivSytem.visibility = View.GONE
        } else {
            ivSytem.setImageResource(iconRes)
        }
        AppLogger.verbose("pref: init " + dependency)
    }

    fun updateEnabled() {
        // A missing preference counts as true. For example, with dependsValue false and no stored
        // value, true == false gives a disabled row.
        val enabled = App.preferences.getBoolean(dependency, true) == dependsValue
        isEnabled = enabled
    }

    /**
     * Child views share ids across rows, so freezing and thawing only this view keeps their saved
     * states from colliding. The row's own SavedState holds what is kept.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AppLogger.verbose("pref: onAttachedToWindow $dependency")
        // Rows without a dependency stay unregistered here and never change their enabled state
        // from preferences.
        if (dependency != null)
            App.preferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregisters even when no registration was made.
        App.preferences.unregisterOnSharedPreferenceChangeListener(this)
        AppLogger.verbose("pref: onDetachedToWindow $dependency")
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Any other state type throws here.
        state as SavedState
        super.onRestoreInstanceState(state.superState)
        dependency = state.dependency
        dependsValue = state.dependsValue
        // Registers whether or not the restored dependency is null.
        App.preferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        return SavedState(superState!!, dependency, dependsValue)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, s: String?) {
        // Only a change to the dependency key triggers a recheck.
        if (s == dependency) {
            updateEnabled()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        AppLogger.verbose("pref: set enabled called enabled = $enabled")
        // Disabled rows stop taking clicks and are drawn at 60 percent opacity.
        if (enabled) {
            isClickable = true
            alpha = 1f
        } else {
            isClickable = false
            alpha = 0.6f
        }
    }

    fun setTitle(title: String?) {
        textTitle.text = title
    }

    fun setSubTitle(text: String?) {
        // Shows the subtitle even if init hid it.
        textSubTitle.visibility = View.VISIBLE
        textSubTitle.text = text
    }

    open class SavedState : View.BaseSavedState {

        val dependency: String?
        val dependsValue: Boolean

        constructor(superState: Parcelable, dependency: String?, dependsValue: Boolean) : super(superState) {
            this.dependency = dependency
            this.dependsValue = dependsValue
        }

        /**
         * Reads the key and then a byte, in the same order writeToParcel writes them; byte 1 means
         * true.
         */
        protected constructor(`in`: Parcel) : super(`in`) {
            dependency = `in`.readString()
            this.dependsValue = `in`.readByte().toInt() == 1
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeString(dependency)
            out.writeByte((if (dependsValue) 1 else 0).toByte())
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(`in`: Parcel): SavedState {
                    return SavedState(`in`)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
