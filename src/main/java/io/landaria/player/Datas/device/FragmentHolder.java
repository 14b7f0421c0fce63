/*
 * Holds one BaseFragment, set at construction and exposed read-only through getFragment.
 */
package io.landaria.player.Datas.device;

import io.landaria.player.Datas.states.AbsState;
import io.landaria.player.Fragments.BaseFragment;

public class FragmentHolder {

    private final BaseFragment fragment;

    public FragmentHolder(BaseFragment baseFragment, AbsState<?> parentState) {
        fragment = baseFragment;
    }

    public final BaseFragment getFragment() {
        return fragment;
    }

}
