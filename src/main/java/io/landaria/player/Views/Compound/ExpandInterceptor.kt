package io.landaria.player.Views.Compound

/**
 * Returns true to consume a click on the expandable, which then keeps its state.
 */
interface ExpandInterceptor {
    fun intercept(view: CompoundExpandable): Boolean
}
