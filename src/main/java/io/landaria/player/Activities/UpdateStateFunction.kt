/*
 * Invoking this function shows a row's update button through ShowUpdateButton.
 */
package io.landaria.player.Activities

class UpdateStateFunction(private val showUpdate: ShowUpdateButton) : () -> Unit {
    override fun invoke() {
        updateState()
    }

    fun updateState() {
        showUpdate.showUpdateButton()
    }
}
