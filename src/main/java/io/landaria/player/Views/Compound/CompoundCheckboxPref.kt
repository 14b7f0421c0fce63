/*
 * A preference row with a title, an optional subtitle, an optional icon and a checkbox bound to a
 * boolean stored under prefKey in App.preferences. Tapping the row toggles the checkbox unless
 * onClickCompoundPref consumes the tap. Every check change is persisted and reported to
 * PlayingService through an intent. When a dependency key is declared, the row listens for
 * preference changes and stays enabled only while that key holds dependsValue. Its own SavedState
 * carries the key, default, checked and dependency fields across recreation, while the inflated
 * children save nothing themselves.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dropp.player.R.styleable as AppStyleables
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ThemeUtils
import kotlin.math.roundToInt

class CompoundCheckboxPref : LinearLayout, CompoundButton.OnCheckedChangeListener, View.OnClickListener, AbsMainActivity.ColorFilterCallback, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Background layer of the checkbox drawable that applyColorFilter tints; it is null unless the
     * hosting PrefActivity asks for a colored checkbox background.
     */
    private val backgroundDrawable: Drawable?
    private val switchView: CompoundButton
    private var prefKey: String
    private var defaultChecked: Boolean
    /**
     * Value the dependency preference must hold for this row to be enabled.
     */
    var dependsValue: Boolean = false
    val textSubTitle: TextView
    var dependency: String? = null
    /**
     * Called with the key and the toggled value before the switch changes; returning true leaves
     * the switch as it was.
     */
    var onClickCompoundPref: ((String, Boolean) -> Boolean)? = null

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        // Restores only this view's own entry, so the inflated children, which share ids across
        // every instance of this row, cannot read another row's state; the checked value comes
        // back through SavedState instead.
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        // Saves only this view's entry, for the same reason as the restore side.
        dispatchFreezeSelfOnly(container)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
        gravity = Gravity.CENTER_VERTICAL
        orientation = HORIZONTAL
        minimumHeight = resources.getDimension(R.dimen.item_pref_min_height).roundToInt()

        // Raw indices into the SettingsItemAttrs styleable
        val a = context.obtainStyledAttributes(attrs,
                AppStyleables.SettingsItemAttrs, 0, 0)
        val textTitle = a.getString(16)
        val textColor = a.getColor(15, 0)
        // A missing key attribute throws here, so every row must declare its preference key.
        prefKey = a.getString(7)!!
        val description = a.getString(14)
        defaultChecked = a.getBoolean(1, false)
        val singleLine = a.getBoolean(10, false)

        val imageResource = a.getResourceId(6, 0)
        val backgroundRes = a.getResourceId(0, 0)

        dependency = a.getString(3)
        if (dependency != null) {
            // The value defaults to true when only the dependency is declared.
            dependsValue = a.getBoolean(4, true)
            updateEnabledState()
            App.preferences.registerOnSharedPreferenceChangeListener(this)
        }

        a.recycle()

        setBackgroundResource(if (backgroundRes == 0) ThemeUtils.resolveResourceId(R.attr.pref_inner_background, context) else backgroundRes)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(ThemeUtils.resolveResourceId(R.attr.layout_pref_item_check, context), this, true)

        findViewById<TextView>(R.id.textCompoundTitle).apply {
            text = textTitle
            if (singleLine) {
                textSize = 15f
                setSingleLine(false)
            }
            if (textColor != 0)
                setTextColor(textColor)
        }
        textSubTitle = findViewById(R.id.textCompoundSubTitle)
        // A null, empty or whitespace-only description hides the subtitle instead of leaving an
        // empty line.
        if (description != null && description.trim { it <= ' ' } != "")
            textSubTitle.text = description
        else
            textSubTitle.visibility = View.GONE

        (findViewById<View>(R.id.imageIcon) as ImageView).apply {
            if (imageResource == 0) visibility = View.GONE
            else setImageResource(imageResource)
        }

        switchView = (findViewById<View>(R.id.switchCompoundPref) as CompoundButton).apply {
            // The initial value is read before the listener is attached, so loading the stored
            // value neither writes it back nor notifies the service.
            isChecked = App.preferences.getBoolean(prefKey, defaultChecked)
            setOnCheckedChangeListener(this@CompoundCheckboxPref)
            // The switch ignores direct taps; toggling goes through the row's onClick so the
            // callback can intervene.
            isClickable = false
        }
        setOnClickListener(this)


        val checkDrawable = ThemeUtils.resolveDrawable(R.attr.pref_checkbox_button, context)
        switchView.buttonDrawable = checkDrawable
        backgroundDrawable = if (context is PrefActivity) {
            if (!context.isCheckBgColored() || checkDrawable !is LayerDrawable) null
            else checkDrawable.findDrawableByLayerId(android.R.id.background)
        } else null
    }

    fun updateEnabledState() {
        // A missing dependency preference reads as dependsValue and so leaves the row enabled; for
        // example, with dependsValue true and the stored dependency false, the row is disabled.
        isEnabled = dependsValue == App.preferences.getBoolean(dependency, dependsValue)
    }

    override fun applyColorFilter(filter: ColorFilter?) {
        backgroundDrawable?.colorFilter = filter
    }

    override fun onRestoreInstanceState(parcelable: Parcelable?) {
        val ss = parcelable as SavedState
        super.onRestoreInstanceState(ss.superState)
        prefKey = ss.prefKey
        defaultChecked = ss.defaultChecked
        // When the restored value differs from the current one, onCheckedChanged fires and the
        // value is written and broadcast again.
        switchView.isChecked = ss.checked
        dependency = ss.dependency
        dependsValue = ss.dependsValue
        if (dependency != null) {
            // Registers again because onDetachedFromWindow drops the listener.
            App.preferences.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()

        // Field order here matches SavedState's primary constructor.
        return SavedState(superState!!, dependency, dependsValue, prefKey,
                defaultChecked, this.switchView.isChecked)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key == dependency) {
            updateEnabledState()
        }
    }

    fun setChecked(checked: Boolean) {
        switchView.isChecked = checked
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        AppLogger.verbose("pref: set enabled called enabled = $enabled")
        if (enabled) {
            setOnClickListener(this)
            alpha = 1.0f
        } else {
            // A disabled row drops its click handler and is dimmed to 60 % opacity.
            setOnClickListener(null)
            isClickable = false
            alpha = 0.6f
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val context = context
        // Runs for user taps and for programmatic changes alike, including setChecked and state
        // restore.
        App.preferences.edit().putBoolean(prefKey, isChecked).apply()
        // The service receives the key and the new value as extras, with ".SettingsChanged" as the
        // action.
        context.startService(Intent(context, PlayingService::class.java).setAction(".SettingsChanged")
                .putExtra("Landaria.Key", prefKey)
                .putExtra("Landaria.SettingsValue", isChecked))
    }

    override fun onClick(view: View) {
        val isChecked = !switchView.isChecked
        // A listener returning true keeps the switch unchanged
        val handled = onClickCompoundPref?.invoke(prefKey, isChecked) ?: false
        if (!handled) {
            switchView.isChecked = isChecked
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        App.preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Extends the parent SavedState, which holds the dependency fields, with the key, default and
     * current check state.
     */
    private class SavedState : CompoundItemPref.SavedState {
        val prefKey: String
        val defaultChecked: Boolean
        val checked: Boolean

        constructor(superState: Parcelable, dependency: String?, dependsValue: Boolean, prefKey: String, defaultChecked: Boolean, checked: Boolean) : super(superState, dependency, dependsValue) {
            this.prefKey = prefKey
            this.defaultChecked = defaultChecked
            this.checked = checked
        }

        private constructor(p: Parcel) : super(p) {
            // Reads fields in the same order writeToParcel writes them, after the parent's fields;
            // booleans travel as one byte each, 1 for true.
            prefKey = p.readString()!!
            defaultChecked = p.readByte() == 1.toByte()
            checked = p.readByte() == 1.toByte()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeString(prefKey)
            out.writeByte((if (defaultChecked) 1 else 0).toByte())
            out.writeByte((if (checked) 1 else 0).toByte())
        }

        companion object SavedStateCompanion {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<CompoundCheckboxPref.SavedState> {

                override fun createFromParcel(p: Parcel): CompoundCheckboxPref.SavedState {
                    return CompoundCheckboxPref.SavedState(p)
                }

                override fun newArray(size: Int): Array<CompoundCheckboxPref.SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

}
