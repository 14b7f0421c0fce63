/*
 * Adds an inflated search field to a toolbar and tracks its text. The constructor inflates the
 * layout, sets the icons, registers this object as text watcher and drawable-click listener, and
 * adds the container to the toolbar, aligned right. On phones it fills the width; on tablets it
 * uses a fixed dimension. Every text change refreshes the right icon and forwards the text to the
 * optional listener. Tapping the right icon either starts speech recognition or clears the field.
 * The host activity must pass results to onActivityResult so the first recognised phrase reaches
 * the field.
 */
package io.landaria.player.Helpers

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Utils.IntentUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Views.ClickDrawEditText

/**
 * Request code that onActivityResult matches to recognise its own speech result.
 */
private const val TAG_VOICE_RECOGNITION = 174

class SearchBar(private val toolbar: Toolbar,
                private val activity: AbsMainActivity)
    : ActivityResultCallback, ClickDrawEditText.DrawableClickListener, TextWatcher {

    private val container: ViewGroup = activity.inflateSafely(R.layout.search_bar) as ViewGroup
    private val searchEdit: ClickDrawEditText = container.findViewById(R.id.editSearch)
    /**
     * A single optional listener. Setting a new one replaces the previous one.
     */
    private var textChangedListener: ((Editable?) -> Unit)? = null

    init {
        // The property initializers above run before this block, so searchEdit already exists when
        // updateIcons reads its text.
        updateIcons(App.instance.isBlackTheme)
        searchEdit.addTextChangedListener(this)
        searchEdit.setDrawableClickListener(this)

        val width = if (ThemeUtils.isTablet()) {
            activity.resources.getDimensionPixelSize(R.dimen.action_bar_view_tablet_width)
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
        val layoutParams = Toolbar.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        toolbar.addView(container, layoutParams)
    }

    private fun updateIcons(isDark: Boolean) {
        val res = ThemeUtils
        // The right icon mirrors what onVoiceOrClear will do: voice when the field is empty, close
        // otherwise.
        val rightIcon = if (getText().isEmpty())
            res.resolveResourceId(R.attr.action_bar_inner_icon_voice, activity)
        else
            res.resolveResourceId(R.attr.action_bar_inner_icon_close, activity)

        // A resource id of 0 means no drawable. The search icon is hidden only on a light theme
        // while the activity shows its own action bar icon.
        val leftIcon = if (!isDark && activity.isShowActionBarIcon) {
            0
        } else res.resolveResourceId(R.attr.action_bar_inner_icon_search, activity)

        searchEdit.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, rightIcon, 0)
    }

    private fun onVoiceOrClear() {
        if (TextUtils.isEmpty(searchEdit.text)) {
            // Starting the recogniser can throw when no app handles the intent. Any exception is
            // turned into a "not available" toast.
            try {
                val intent = IntentUtils.createSpeechRecognitionIntent("Say something")
                activity.startActivityForResult(intent, TAG_VOICE_RECOGNITION)
            } catch (ignored: Exception) {
                ToastUtils.show(R.string.fnct_not_available)
            }

        } else {
            // Clearing the text runs afterTextChanged, which switches the icon back to voice and
            // notifies the listener of the empty text.
            searchEdit.setText("")
        }
    }

    fun removeFromToolbar() {
        toolbar.removeView(container)
    }

    override fun onDrawableClick(anchor: ClickDrawEditText.DrawableClickListener.DrawablePosition) {
        if (anchor == ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
            onVoiceOrClear()
        }
    }

    fun setText(text: String) {
        searchEdit.setText(text)
    }

    fun setTextChangedListener(handle: ((Editable?) -> Unit)) {
        this.textChangedListener = handle
    }

    /**
     * Returns true for its own request code even when recognition was cancelled, telling the
     * caller the result was consumed.
     */
    override fun onActivityResult(request: Int, response: Int, data: Intent?): Boolean {
        when (request) {
            TAG_VOICE_RECOGNITION -> {
                if (response == Activity.RESULT_OK) {
                    val res = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    // Only the first, top-ranked phrase is used, and only when the list is
                    // non-empty. Setting it passes through the text watcher like typed input.
                    if (res != null && res.size > 0)
                        searchEdit.setText(res[0])
                }
                return true
            }
        }
        return false
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Runs after every edit, including setText calls, so the icons and the listener always follow
     * the current text.
     */
    override fun afterTextChanged(editable: Editable?) {
        updateIcons(App.instance.isBlackTheme)
        textChangedListener?.invoke(editable)
    }

    fun getSearchEdit(): ClickDrawEditText = searchEdit

    fun getText(): String {
        return searchEdit.text.toString()
    }

    fun showKeyboard() {
        AbsListFragment.showKeyboard(searchEdit)
    }

    fun hideKeyboard() {
        AbsListFragment.hideKeyboard(searchEdit)
    }

}
