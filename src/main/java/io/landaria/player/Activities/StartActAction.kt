/*
 * Adapter that runs the wrapped OpenThemeAction's openTheme when invoked.
 */
package io.landaria.player.Activities

internal class StartActAction(
        private val openThemeAction: OpenThemeAction
): Function0<Unit> {
    override fun invoke() {
        startAct()
    }

    fun startAct() {
        openThemeAction.openTheme()
    }
}
