// Stand-in for `in.LunaDev.Vennela`, an outside call of unknown purpose made as PickThemeActivity
// starts: it does nothing.
package `in`.LunaDev

import android.app.Activity

object Vennela {
    @JvmStatic
    fun Luna(activity: Activity) {
    }
}
