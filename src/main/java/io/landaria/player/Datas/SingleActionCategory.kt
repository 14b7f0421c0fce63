/*
 * Specializes SearchCategory for AbsAudios results, taking its action controller from the result
 * list.
 */
package io.landaria.player.Datas

import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Helpers.actioncontroller.SingleActionListController

abstract class SingleActionCategory(
        searchText: String?,
        results: AbsAudios<*>,
        visible: Boolean,
        state: AbsState<*>)
    : SearchCategory<AbsState<*>, AbsAudios<*>>(
        searchText, results, visible, state) {

    /**
     * Passes true to createActionController and casts the result, so anything but a
     * SingleActionListController throws ClassCastException here.
     */
    override fun createController(fragment: BaseFragment): ActionController {
        return results.createActionController(fragment, true) as SingleActionListController<*>
    }
}
