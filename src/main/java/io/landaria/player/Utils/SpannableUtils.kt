/*
 * Small text helpers: wrap a whole CharSequence in an underline span, and compare two values, with
 * null equal only to null.
 */
package io.landaria.player.Utils

import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan

object SpannableUtils {

    fun underline(text: CharSequence): CharSequence {
        val spannedString = SpannableString(text)
        spannedString.setSpan(UnderlineSpan(), 0, text.length, Spanned.SPAN_COMPOSING)
        return spannedString
    }

    fun areEqual(first: Any?, second: Any?): Boolean {
        return first?.equals(second) ?: (second == null)
    }
}
