/*
 * A settings row that edits an integer preference through a seek dialog. Its bounds, step, key and
 * default come from XML, and the current value from App.preferences. A click opens a
 * PrefSeekDialog tagged "PrefSeekDialog" whose result goes to onPrefChange, which saves the value
 * under key and passes it to the optional listener.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.fragment.app.FragmentActivity

import io.dropp.player.R.styleable as AppStyleables

import io.landaria.player.App
import io.landaria.player.Dialogs.PrefSeekDialog

class CompoundSeekPref @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : CompoundItemPref(context, attrs, defStyle), View.OnClickListener {

    private val min: Int
    private val max: Int
    private val key: String
    private val step: Int
    /**
     * Last known value, handed to the dialog as its starting position.
     */
    private var value: Int

    private var listener: PrefSeekDialog.OnValueSelectedListener? = null


    init {
        val typedArray = context.obtainStyledAttributes(attrs, AppStyleables.SettingsItemAttrs, 0, 0)
        min = typedArray.getInt(13, 0)
        max = typedArray.getInt(12, 0)
        key = typedArray.getString(7)!!
        step = typedArray.getInt(11, 0)
        val defaultValue = typedArray.getInt(2, 0)
        typedArray.recycle()

        value = App.preferences.getInt(key, defaultValue)
        setOnClickListener(this)

        // Reattach to a dialog that survived a configuration change
        val prefDialog = (context as FragmentActivity).supportFragmentManager
                .findFragmentByTag("PrefSeekDialog") as? PrefSeekDialog
        // Several seek rows can share a screen; matching the key makes only the row that opened
        // the dialog take its result.
        if (prefDialog != null && key == prefDialog.key) {
            prefDialog.setValueListener(::onPrefChange)
        }
    }

    /**
     * The k and item arguments are ignored; the listener receives this row's own key and this row.
     */
    fun onPrefChange(value: Int, k: String?, item: CompoundSeekPref?) {
        this.value = value
        App.preferences.edit().putInt(key, value).apply()
        listener?.onValueSelected(value, key, this)
    }

    override fun onClick(v: View) {
        (context as FragmentActivity)
                .supportFragmentManager
                .let { manager ->
                    PrefSeekDialog.newInstance(value, min, max,
                            textTitle.text.toString(), key, step)
                            .apply {
                                setValueListener(::onPrefChange)
                            }.show(manager, "PrefSeekDialog")
                }
    }

    /**
     * Disabling drops the click listener, so a disabled row cannot open the dialog.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) {
            setOnClickListener(this)
        } else {
            setOnClickListener(null)
        }
    }

    /**
     * Null clears the listener; chosen values are still saved to preferences.
     */
    fun setListener(listener: PrefSeekDialog.OnValueSelectedListener?) {
        this.listener = listener
    }
}
