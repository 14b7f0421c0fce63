/*
 * Asks for a name for a playlist, preset, folder or theme, with the kind chosen by the integer
 * "title" argument, and gives the result to a PlaylistCallback. setCallback must be called before
 * the user submits, because callback is lateinit. Submitting, by the save button or a keyboard
 * action, sends the typed text (or the hint if the field is empty) to callback.checkNameExists. A
 * name that already exists shows an error and keeps the dialog open; otherwise the dialog closes
 * and onNameSubmitted gets the name once. The right drawable starts speech recognition, whose
 * first result fills the field, and onSaveInstanceState writes the current text back into
 * arguments so a recreated dialog restores it.
 */
package io.landaria.player.Dialogs

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Utils.IntentUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.Views.ClickDrawEditText

class NewPlaylistDialog : BaseColoredDialog(), View.OnClickListener {
    /**
     * These views are assigned in onViewCreated; onClick, onNameConfirmed and applyColorFilter
     * need them before use.
     */
    private lateinit var saveButton: View
    private lateinit var editText: ClickDrawEditText
    private lateinit var wrongNameView: TextView
    /**
     * Set only through setCallback. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callback: PlaylistCallback
    /**
     * Stops a second confirmation when several checks report the name as free, for example when
     * save is tapped twice before the first result arrives.
     */
    private var nameSubmitted = false

    /**
     * checkNameExists emits true for a taken name. onNameSubmitted is called only after a false
     * result, once the dialog has been dismissed.
     */
    interface PlaylistCallback {
        fun checkNameExists(name: String): Observable<Boolean>
        fun onNameSubmitted(name: String)
    }

    companion object {
        /**
         * type picks the texts in onViewCreated (1 new playlist, 2 edit playlist, 3 preset, 4 new
         * folder, 5 rename folder, 6 theme). initTitle pre-fills the field. A negative plsCount
         * hides the count line.
         */
        fun newInstance(
                type: Int,
                initTitle: String? = null,
                plsCount: Int = 0
        ): NewPlaylistDialog {
            val f = NewPlaylistDialog()
            f.withArguments {
                putInt("title", type)
                putString("init_title", initTitle)
                putInt("count", plsCount)
            }
            return f
        }
    }

    /**
     * For a count of 3 the formatted string shows 3; for -1 the view turns INVISIBLE, which keeps
     * its space in the layout.
     */
    private fun setCountText(v: TextView, stringRes: Int, count: Int) {
        if (count >= 0) {
            v.text = getString(stringRes, count)
        } else {
            v.visibility = View.INVISIBLE
        }
    }

    override fun getDialogWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }

    override val layoutId: Int
        get() = R.layout.dialog_new_playlist

    /**
     * 364 is the request code used when speech recognition is launched below; only the first
     * recognized phrase is used.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == RESULT_OK && requestCode == 364) {
            val firstMatch = intent!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // An empty result list leaves the field unchanged.
            if (firstMatch.size > 0) {
                editText.setText(firstMatch[0])
            }
        }
    }

    /**
     * isRightButtonColored comes from the base class; the save button is tinted only when it is
     * true.
     */
    override fun applyColorFilter(colorFilter: ColorFilter?) {
        super.applyColorFilter(colorFilter)
        if (isRightButtonColored) {
            saveButton.background.colorFilter = colorFilter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        saveButton = view.findViewById(R.id.buttonSaveNewDialog)
        saveButton.setOnClickListener(this)

        val titleView: TextView = view.findViewById(R.id.textTitle)
        val countView: TextView = view.findViewById(R.id.textCount)
        val subTitleView: TextView = view.findViewById(R.id.textSubTitle)
        editText = view.findViewById(R.id.editNewPlaylist)
        val voiceIcon = ThemeUtils.resolveResourceId(R.attr.dialog_inner_icon_voice, activity!!)

        // A missing "count" reads as 0, so the count line is shown with 0.
        val count = arguments!!.getInt("count")
        val iconRes: Int
        // Types 1 and 2 differ only in the title. Types 4 and 5 always hide the count, and types 3
        // and 6 have no left icon. Any other value throws, so newInstance must be given 1 to 6.
        when (arguments!!.getInt("title")) {
            1 -> {
                editText.hint = getString(R.string.new_playlist)
                subTitleView.text = getString(R.string.name_playlist)
                titleView.text = getString(R.string.new_playlist)
                iconRes = ThemeUtils.resolveResourceId(R.attr.dialog_icon_playlist, activity!!)
                setCountText(countView, R.string.playlists_count, count)
            }
            2 -> {
                editText.hint = getString(R.string.new_playlist)
                titleView.text = getString(R.string.edit_playlist)
                subTitleView.text = getString(R.string.name_playlist)
                iconRes = ThemeUtils.resolveResourceId(R.attr.dialog_icon_playlist, activity!!)
                setCountText(countView, R.string.playlists_count, count)
            }
            3 -> {
                editText.hint = getString(R.string.new_preset)
                titleView.text = getString(R.string.new_preset)
                subTitleView.text = getString(R.string.name_preset)
                setCountText(countView, R.string.presets_count, count)
                iconRes = 0
            }
            4 -> {
                countView.visibility = View.INVISIBLE
                editText.hint = getString(R.string.new_folder)
                titleView.text = getString(R.string.create_folder)
                subTitleView.text = getString(R.string.folder_name)
                iconRes = ThemeUtils.resolveResourceId(R.attr.dialog_icon_folder, activity!!)
            }
            5 -> {
                countView.visibility = View.INVISIBLE
                editText.hint = getString(R.string.new_folder)
                titleView.text = getString(R.string.change_folder_name)
                subTitleView.text = getString(R.string.folder_name)
                iconRes = ThemeUtils.resolveResourceId(R.attr.dialog_icon_folder, activity!!)
            }
            6 -> {
                editText.hint = getString(R.string.new_theme)
                titleView.text = getString(R.string.new_theme)
                subTitleView.text = getString(R.string.name_theme)
                setCountText(countView, R.string.themes_count, count)
                iconRes = 0
            }
            else -> throw IllegalArgumentException("unknown type ")
        }
        // With no left icon, a theme-defined left padding takes its place, applied through the
        // ViewUtils setPadding extension. A padding of 0 leaves the field as it is.
        if (iconRes == 0) {
            val padding = ThemeUtils.resolveDimension(R.attr.dialog_left_icon_missing_padding_left, context!!)
            if (padding != 0) {
                with(ViewUtils) { editText.setPadding(padding) }
            }
        }

        // After recreation this holds the text saved by onSaveInstanceState, not the original
        // initTitle.
        editText.setText(arguments!!.getString("init_title"))
        // The left icon depends on the type and the right icon is the voice button; a resource id
        // of 0 means no drawable on that side.
        editText.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, voiceIcon, 0)
        wrongNameView = view.findViewById(R.id.textDialogWrongName)
        wrongNameView.visibility = View.INVISIBLE
        // Only the right drawable reacts. If no app can handle the recognition intent, the launch
        // throws and a toast appears instead.
        editText.setDrawableClickListener(object : ClickDrawEditText.DrawableClickListener {
            override fun onDrawableClick(target: ClickDrawEditText.DrawableClickListener.DrawablePosition) {
                if (target === ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
                    try {
                        startActivityForResult(IntentUtils.createSpeechRecognitionIntent("Say something..."), 364)
                    } catch (e: Exception) {
                        ToastUtils.show(R.string.fnct_not_available)
                    }

                }
            }
        })

        // Done, Search, Go and Next all submit the same way as the save button; returning true
        // consumes the action so the keyboard does nothing more.
        editText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                return if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    this@NewPlaylistDialog.onClick(null)
                    true
                } else {
                    false
                }
            }

        })
        // Runs only on first creation, not when the dialog is restored.
        if (savedInstanceState == null) {
            AbsListFragment.hideKeyboard(editText)
        }
    }

    fun setCallback(callback: PlaylistCallback) {
        this.callback = callback
    }

    /**
     * The isInitialized check covers a save that happens before onViewCreated, in which case
     * init_title becomes null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        arguments?.putString("init_title", if (this::editText.isInitialized) editText.text?.toString() else null)
    }

    /**
     * The keyboard is hidden and the dialog dismissed before the callback gets the name.
     */
    fun onNameConfirmed(name: String) {
        AbsListFragment.hideKeyboard(editText)
        dismiss()
        callback.onNameSubmitted(name)
    }

    @SuppressLint("CheckResult")
    override fun onClick(view: View?) {
        // An empty field falls back to the hint, so submitting an empty type 1 dialog uses the
        // new_playlist string as the name.
        val name = editText.text.toString().ifEmpty { editText.hint.toString() }
        if (name.isEmpty()) {
            wrongNameView.visibility = View.VISIBLE
            wrongNameView.text = getString(R.string.enter_more_symbols)
            return
        } else {
            // The subscription is dropped at ON_DESTROY, so a result that arrives later neither
            // updates the views nor calls the callback.
            callback
                    .checkNameExists(name)
                    .applySchedulers()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe {
                        if (it) {
                            wrongNameView.visibility = View.VISIBLE
                            wrongNameView.setText(R.string.already_exist)
                        } else if (!nameSubmitted) {
                            nameSubmitted = true
                            onNameConfirmed(name)
                        }
                    }
        }

    }
}
