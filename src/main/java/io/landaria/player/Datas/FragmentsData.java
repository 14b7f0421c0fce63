/*
 * Pairs a track collection with the playlist rows shown for it, passed around as one data holder.
 */
package io.landaria.player.Datas;

import io.landaria.player.Datas.main.LocalAudios;
import io.landaria.player.Fragments.local.PlaylistRow;

public final class FragmentsData implements DataHolder<LocalAudios> {
    private LocalAudios source;
    private PlaylistRow[] fragments;

    public FragmentsData(LocalAudios source, PlaylistRow[] fragments) {
        this.source = source;
        this.fragments = fragments;
    }

    @Override
    public LocalAudios getSource() {
        return source;
    }

    /**
     * Returns the stored array itself, so writes to it change this holder's contents.
     */
    public final PlaylistRow[] getFragments() {
        return fragments;
    }
}
