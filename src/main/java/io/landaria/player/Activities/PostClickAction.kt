package io.landaria.player.Activities

import io.landaria.player.Activities.StoreActivity.StoreViewHolder

internal class PostClickAction(
        val activity: StoreActivity
): Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        postDelayedClick(p1)
    }

    fun postDelayedClick(position: Int) {
        // Runs after 100 ms and reschedules itself with the same delay until a StoreViewHolder
        // comes back for the position, the position leaves the adapter or the activity goes away.
        activity.recyclerView.postDelayed({
            if (activity.isFinishing || activity.isDestroyed) {
                return@postDelayed
            }
            if (position < 0 || position >= (activity.recyclerView.adapter?.itemCount ?: 0)) {
                return@postDelayed
            }
            val storeViewHolder = activity.recyclerView.findViewHolderForAdapterPosition(position) as? StoreViewHolder
            if (storeViewHolder != null) {
                storeViewHolder.installButton.performClick()
            } else {
                // The holder is not laid out yet, try again later
                postDelayedClick(position)
            }
        }, 100)
    }
}
