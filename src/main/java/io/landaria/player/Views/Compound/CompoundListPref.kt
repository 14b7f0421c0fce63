/*
 * A settings row that shows a title and the chosen value of a string-array preference, and opens a
 * choice dialog when tapped. The constructor reads its title, key, entries and mode from XML
 * attributes, then loads the stored subtitle and position from App.preferences. In mode 1 a tap
 * opens a PrefDialog whose item clicks come back to onClickPrefSingle, which saves the text under
 * key and the index under key + "_pos". When a dependency key is set, the row listens for
 * preference changes while attached and is enabled only while that boolean preference equals
 * dependsValue.
 */
package io.landaria.player.Views.Compound

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import io.dropp.player.R.styleable as AppStyleables

import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Dialogs.BasePrefListDialog
import io.landaria.player.Dialogs.PrefDialog
import io.landaria.player.Dialogs.PrefMultipleDialog
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.ThemeUtils

class CompoundListPref : LinearLayout, View.OnClickListener, PrefMultipleDialog.SelectionListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read from the theme; when true, setLayoutParams adds margins around the row.
     */
    private var needMargin = true

    private val title: String
    private val key: String
    private val entries: Array<String>
    private var subTitle: String? = null
    /**
     * Index into entries of the stored choice; -1 when nothing is saved under key + "_pos", in
     * which case onClick tries to match the subtitle text instead.
     */
    private var selectedPosition = 0

    /**
     * Only mode 1 opens a dialog on click; with any other value a click does nothing.
     */
    private val mode: Int
    /**
     * Name of a boolean preference that gates this row; dependsValue is the value it must hold for
     * the row to be enabled.
     */
    var dependency: String? = null
    var dependsValue = false

    private val subTitleView: TextView

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        needMargin = ThemeUtils.resolveBoolean(R.attr.pref_inner_list_need_margin, context)

        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = context.resources.getDimensionPixelOffset(R.dimen.item_pref_min_height)
        setBackgroundResource(ThemeUtils.resolveResourceId(R.attr.pref_inner_list_background, context))

        @SuppressLint("ResourceType")
        val typedArray = context.obtainStyledAttributes(attrs, AppStyleables.SettingsItemAttrs, 0, 0)
        title = typedArray.getString(16)!!
        key = typedArray.getString(7)!!
        entries = resources.getStringArray(typedArray.getResourceId(5, 0))
        // A saved subtitle wins over the XML default, so the row shows the last choice.
        subTitle = App.preferences.getString(key,
                typedArray.getString(14))
        selectedPosition = App.preferences.getInt(key + "_pos", -1)
        mode = typedArray.getInt(9, 1)
        typedArray.getString(8)

        dependency = typedArray.getString(3)
        if (dependency != null) {
            dependsValue = typedArray.getBoolean(4, true)
            // Sets the starting enabled state and alpha from the current preference value.
            updateEnabled()
        }

        // Recycled before inflation; every attribute used later has already been copied into
        // fields.
        typedArray.recycle()
        val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.compound_pref_list, this, true)
        (findViewById<View>(R.id.textCompoundTitle) as TextView).text = title
        subTitleView = (findViewById<View>(R.id.textCompoundSubTitle) as TextView)
        // With no stored or default subtitle the second line is hidden; onClickPrefSingle shows it
        // again once a choice is made.
        if (TextUtils.isEmpty(subTitle)) {
            subTitleView.visibility = View.GONE
        } else {
            subTitleView.text = subTitle
        }
        setOnClickListener(this)
    }

    private fun updateEnabled() {
        // An unset dependency preference reads as true, so with dependsValue true (the attribute
        // default) the row stays enabled until that preference is turned off.
        isEnabled = dependsValue == App.preferences.getBoolean(dependency, true)
    }

    /**
     * Callback for the multiple-choice dialog: the checked flags become a comma-separated
     * subtitle, which is shown but not written to preferences here.
     */
    override fun onClickPref(zs: BooleanArray?, z: Boolean) {
        subTitle = join(zs, entries)
        setSubTitle(subTitle)
    }

    /**
     * Set as PrefDialog's item click interceptor. Writes the entry text and its index in one edit,
     * so the next construction restores both subtitle and selectedPosition.
     */
    fun onClickPrefSingle(position: Int): Boolean {
        subTitle = entries[position]
        selectedPosition = position
        subTitleView.text = subTitle
        subTitleView.visibility = View.VISIBLE
        App.preferences.edit().putString(key, subTitle).putInt(key + "_pos", selectedPosition).apply()
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AppLogger.verbose("pref: onAttachedToWindow $dependency")
        // Only rows with a dependency need change events; onDetachedFromWindow unregisters in
        // every case.
        if (dependency != null) {
            App.preferences.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onClick(v: View) {
        if (mode == 1) {
            val length = entries.size
            // Without a stored position, the index is recovered by matching the shown subtitle
            // against entries; if nothing matches it stays -1.
            if (selectedPosition < 0) {
                val substring: String = subTitleView.text.toString()
                for (i in 0 until length) {
                    if (substring == entries[i]) {
                        selectedPosition = i
                        break
                    }
                }
            }
            // The animation list leaves out its last entry while "hide_redline_list1" is set
            val ss =
                    if (App.preferences.getBoolean("hide_redline_list1", true)
                            && key == "animatelist") {
                        // Example: with 5 entries the dialog lists the first 4; indices 0 to 3
                        // still match the full entries array, so onClickPrefSingle reads the right
                        // text.
                        entries.copyOf().toList().subList(0, length - 1).toTypedArray()
                    } else {
                        entries
                    }
            // The fragment tag "PrefDialog" is what onRestoreInstanceState looks up to reconnect
            // the callback after recreation.
            PrefDialog.newInstance(selectedPosition, ss, title)
                    .apply {
                        setItemClickInterceptor(::onClickPrefSingle)
                    }.show((context as FragmentActivity).supportFragmentManager,
                            "PrefDialog")
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        App.preferences.unregisterOnSharedPreferenceChangeListener(this)
        AppLogger.verbose("pref: onDetachedToWindow $dependency")
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)

        // A dialog that the fragment manager restored under this tag is handed back to this row's
        // handlers, for either dialog type. A single-choice dialog must carry this row's title.
        val firstDialog = (context as FragmentActivity)
                .supportFragmentManager.findFragmentByTag("PrefDialog")

        // Every list row on the screen runs this, so comparing titles picks out the row that
        // opened the single-choice dialog.
        firstDialog?.takeIf { it is PrefDialog && it.arguments?.getString(BasePrefListDialog.titleKey) == title }
                ?.let {
                    (it as PrefDialog).setItemClickInterceptor(::onClickPrefSingle)
                }

        firstDialog?.takeIf { it is PrefMultipleDialog }
                ?.let {
                    (it as PrefMultipleDialog).setOnSelectionConfirmed(::onClickPref)
                }
    }

    /**
     * Only changes to the dependency key matter; the parameter named key hides this row's own key
     * field inside this method.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (key == dependency) {
            updateEnabled()
        }
    }

    /**
     * Disabling removes the click listener and dims the row to 60% opacity, so a disabled row
     * cannot open its dialog.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) {
            setOnClickListener(this)
            alpha = 1f
        } else {
            setOnClickListener(null)
            alpha = .6f
        }
        isFocusable = enabled
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        // Here LayoutParams is LinearLayout.LayoutParams, so other parent types pass through
        // unchanged. Example: 8 dp left and right, 3 dp top and bottom.
        if (needMargin && params is LayoutParams) {
            val h = ThemeUtils.dpToPx(8)
            val v = ThemeUtils.dpToPx(3)
            params.setMargins(h, v, h, v)
        }
        super.setLayoutParams(params)
    }

    /**
     * Unlike onClickPrefSingle, this neither saves the text nor makes a hidden subtitle visible.
     */
    fun setSubTitle(subTitle: String?) {
        this.subTitle = subTitle
        subTitleView.text = subTitle
    }

    companion object {
        // Joins the selected options with ", "; no flags means every option is selected
        fun join(flags: BooleanArray?, options: Array<String>): String {
            val res = StringBuilder()
            val defaultFlags = flags ?: BooleanArray(options.size).apply { fill(true) }
            defaultFlags.forEachIndexed { i, b -> if (b) res.append("${options[i]}, ") }
            // Drops the trailing ", ". Example: flags [true, false, true] over A, B, C build "A,
            // C, ", which becomes "A, C".
            return res.substring(0, res.length - 2)
        }
    }
}
