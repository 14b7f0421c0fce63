/*
 * A search result category that opens the local tracks screen. The state it passes is stripped of
 * search navigation history and has its queue-modified value reset.
 */
package io.landaria.player.Datas;

import io.landaria.player.Datas.main.AbsAudios;
import io.landaria.player.Datas.states.AbsState;
import io.landaria.player.Fragments.BaseFragment;
import io.landaria.player.Fragments.local.TracksLocalFragment;
import io.landaria.player.Helpers.AppLogger;

public final class LocalAudioSearchCategory extends SingleActionCategory {
    public LocalAudioSearchCategory(
        String title,
        AbsAudios<?> source,
        boolean showHeader,
        AbsState<?> state) {
        super(title, source, showHeader, state);
    }

    @Override
    public BaseFragment getFragment() {
        // All changes below go to the object returned by getState().clone(), not to the category's
        // own state.
        AbsState<?> s = getState().clone();
        s.setPreviousFilter(null);
        s.setPreviousFragmentInSearch(null);
        // Reset to 0 together with the two cleared search fields before the state is handed to the
        // new fragment.
        s.setQueueModified(0);
        AppLogger.INSTANCE.verbose("LocalAudioSearchCategory state = " + s);
        return new TracksLocalFragment()
                .withState(s);
    }
}
