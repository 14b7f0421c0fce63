package io.landaria.player.Datas.colors

import android.graphics.ColorFilter

/**
 * One position's accent: its filter colour, with the plain and the dimmed filter made from it.
 */
class ColorHolder(val colorFilter: ColorFilter?, val color: Int, val dimmedColorFilter: ColorFilter?)
