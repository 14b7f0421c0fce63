/*
 * Saves a list as one preference string joined by ",," and restores it by splitting.
 */
package io.landaria.player.Datas.states

import android.content.SharedPreferences
import io.landaria.player.extensions.toArrayList

fun <T> SharedPreferences.Editor.putStringList(key: String, list: Iterable<T>): SharedPreferences.Editor {
    putString(key, list.joinToString(",,"))
    return this
}

fun <T> SharedPreferences.getStringList(
    key: String,
    defValue: ArrayList<T>?,
    transform: (String?) -> T
): ArrayList<T>? {
    val items = getString(key, null)
    // A missing or blank value returns defValue; "1,,null,,3" yields transform("1"),
    // transform(null) and transform("3").
    return if (items.isNullOrBlank()) defValue
    else items.split(",,").map {
        // joinToString writes a null element as the text "null", which turns back into a real null
        // here.
        transform(if (it == "null") null else it)
    }.toArrayList()
}
