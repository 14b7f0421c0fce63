package io.landaria.player.Datas.device

import io.landaria.player.Datas.enums.Loop

/**
 * A row of the loop dialog: the mode, its icon attribute and title and subtitle strings (0 for
 * none).
 */
class LoopData(val loop: Loop, val iconRes: Int, val titleRes: Int, val subtitleRes: Int)
