/*
 * A screen entry that passes its name, icon, hidden flag and first state to SearchCategory and
 * keeps a second state for subclasses. Each subclass must build a fragment for a given position.
 */
package io.landaria.player.Datas;

import io.landaria.player.Datas.states.AbsState;
import io.landaria.player.Fragments.BaseFragment;

public abstract class StatefulScreen<STATE extends AbsState<?>> extends SearchCategory<STATE, ItemList> {

    private final STATE state2;

    protected final STATE getState2() {
        return state2;
    }

    public StatefulScreen(String name, ItemList icon, boolean hidden, STATE state, STATE state2) {
        super(name, icon, hidden, state);
        this.state2 = state2;
    }

    public abstract BaseFragment createFragment(int pos);

}
