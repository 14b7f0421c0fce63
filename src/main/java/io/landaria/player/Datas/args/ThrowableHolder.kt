/*
 * Wraps an optional Throwable in a plain holder; cause defaults to null.
 */
package io.landaria.player.Datas.args

class ThrowableHolder constructor(
        val cause: Throwable? = null )
