/*
 * Shows a titled text entry whose result is checked and delivered through an InputCallback set
 * with setListener. Submitting from the save button or from an IME done, next, search or go action
 * asks the callback to validate. Null accepts the text and dismisses; any other value is toasted
 * and the dialog stays open. A voice icon on the right starts speech recognition, whose first
 * result replaces the text. An optional underlined left label asks the callback whether to
 * dismiss, and isValidColor is a shared color check used by ColorPickerDialog.
 */
package io.landaria.player.Dialogs

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorFilter
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.Utils.IntentUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Views.ClickDrawEditText

class InputDialog : BaseColoredDialog(), View.OnClickListener {

    private lateinit var editText: ClickDrawEditText
    private lateinit var listener: InputCallback
    private lateinit var saveButton: View

    override fun getDialogWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }

    override val layoutId: Int
        get() = R.layout.dialog_input

    override fun applyColorFilter(filter: ColorFilter?) {
        super.applyColorFilter(filter)

        if (isRightButtonColored) {
            // The button may have no background, in which case no tint is applied.
            saveButton.background?.setColorFilter(filter)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val textViewTitle = view.findViewById<View>(R.id.textTitle) as TextView
        editText = view.findViewById<View>(R.id.editNewPlaylist) as ClickDrawEditText

        textViewTitle.text = arguments!!.getString("title")
        editText.hint = arguments!!.getString("hint")

        // The initial text is applied only on first creation; after recreation the EditText
        // restores what the user had typed.
        if (savedInstanceState == null) {
            editText.setText(arguments!!.getString("text"))
        }

        // Only the right-hand drawable is set, from a theme attribute, and its position matches
        // the RIGHT check in the click listener below.
        editText.setCompoundDrawablesWithIntrinsicBounds(
                0, 0,
                ThemeUtils.resolveResourceId(R.attr.dialog_inner_icon_voice, activity!!),
                0
        )

        saveButton = view.findViewById(R.id.buttonSaveNewDialog)
        saveButton.setOnClickListener(this)

        // Tapping the voice icon starts speech recognition
        editText.setDrawableClickListener(object : ClickDrawEditText.DrawableClickListener {
            override fun onDrawableClick(position: ClickDrawEditText.DrawableClickListener.DrawablePosition) {
                if (position == ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
                    try {
                        val i = IntentUtils.createSpeechRecognitionIntent("Say something...")
                        // Request code 364 is matched in onActivityResult. If no activity can
                        // handle the intent, startActivityForResult throws and a toast is shown
                        // instead.
                        startActivityForResult(i, 364)
                    } catch (e: Exception) {
                        ToastUtils.show(R.string.fnct_not_available)
                    }
                }
            }
        })

        editText.setOnEditorActionListener { _, actionId, _ ->
            val handled = actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_GO

            if (handled) {
                submitInput()
            }

            handled
        }

        val leftText = view.findViewById<View>(R.id.textLeft) as TextView
        val left: String? = arguments!!.getString("leftText")

        // With no left text the label is cleared and gets no click listener, so tapping it does
        // nothing.
        if (TextUtils.isEmpty(left)) {
            leftText.text = null
        } else {
            val spanText = SpannableString(left)
            val underlineSpan = UnderlineSpan()
            // The underline spans the whole string, from 0 to its length.
            spanText.setSpan(underlineSpan, 0, left!!.length, 0)
            leftText.text = spanText
            leftText.setOnClickListener(this)
        }
    }

    private fun submitInput() {
        val input = editText.text.toString()
        // listener is lateinit, so setListener must run before the first submit, or this access
        // throws.
        val errorMessage = listener.validateInput(input)

        if (errorMessage == null) {
            listener.onInputAccepted(input)
            dismiss()
        } else {
            ToastUtils.show(errorMessage)
        }
    }

    fun setListener(listener: InputCallback) {
        this.listener = listener
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && requestCode == 364) {
            // Only the first recognition result is used; an empty list leaves the text unchanged.
            val text = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

            if (text.size > 0) {
                editText.setText(text[0])
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonSaveNewDialog -> submitInput()
            // The callback decides whether the left label closes the dialog; ColorPickerDialog
            // returns false, so there the label does nothing.
            R.id.textLeft -> if (listener.shouldDismissOnLeft()) dismiss()
        }
    }

    interface InputCallback {
        /**
         * Returns null to accept the text, or an error message that submitInput shows as a toast.
         */
        fun validateInput(text: String): String?

        fun onInputAccepted(text: String)

        fun shouldDismissOnLeft(): Boolean
    }

    companion object {
        fun createInstance(hint: String, title: String, text: String, leftBound: String?): InputDialog {
            val dialog = InputDialog()
            val extras = Bundle()
            extras.putString("hint", hint)
            extras.putString("title", title)
            extras.putString("text", text)
            extras.putString("leftText", leftBound)
            dialog.arguments = extras
            return dialog
        }

        /**
         * A color is valid only if Color.parseColor accepts it. For example, "#FF0000" passes,
         * "#12" fails with IllegalArgumentException, and an empty string fails with
         * StringIndexOutOfBoundsException.
         */
        fun isValidColor(color: String): Boolean =
                try {
                    Color.parseColor(color)
                    true
                } catch (e: IllegalArgumentException) {
                    false
                } catch (e: StringIndexOutOfBoundsException) {
                    false
                }
    }
}
