package io.landaria.player.Datas.events

import io.landaria.player.Datas.args.ThrowableHolder

/**
 * MediaScanner posts a ThrowableHolder when a scan ends, with the cause of a failed scan.
 */
typealias ScanFinishedEvent = ThrowableHolder
