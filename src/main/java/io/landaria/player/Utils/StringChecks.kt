@file:JvmName("StringChecks")

package io.landaria.player.Utils

import io.landaria.player.Helpers.OthersDB

/**
 * True for null or "", and for the OthersDB not-found value; Kotlin == compares string content.
 */
fun isEmptyOrSpecial(str: String?) = str.isNullOrEmpty()
    || str == OthersDB.notFoundValue()
