package io.landaria.player.Datas.events

import io.landaria.player.Datas.args.ArgsBuilder

/**
 * The events posted on EventBus as ArgsBuilder: an action name and its extras.
 */
typealias MessageEvent = ArgsBuilder
