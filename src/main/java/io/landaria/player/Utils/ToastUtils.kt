package io.landaria.player.Utils

import android.widget.Toast
import io.landaria.player.App

object ToastUtils {
    fun show(message: String?) {
        Toast.makeText(App.instance, message, Toast.LENGTH_SHORT).show()
    }

    fun show(res: Int) = show(ThemeUtils.getString(res))
}
