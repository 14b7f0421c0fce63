/*
 * Action that shows the ringtone-set confirmation toast when run.
 */
package io.landaria.player.Utils

import io.dropp.player.R
import io.reactivex.functions.Action

internal object ShowRingtoneToast : Action {

    override fun run() {
        ToastUtils.show(R.string.was_set_as_ringtone)
    }
}
