/*
 * Immutable pair of a fragment and the string tag naming it, as built by createPage for each menu
 * entry id.
 */
package io.landaria.player.menu;

import io.landaria.player.Fragments.BaseFragment;

public final class MenuEntry {

    private final BaseFragment fragment;
    private final String tag;

    public final BaseFragment getFragment() {
        return this.fragment;
    }

    public final String getTag() {
        return this.tag;
    }

    public MenuEntry(BaseFragment fragment, String tag) {
        this.fragment = fragment;
        this.tag = tag;
    }


}
