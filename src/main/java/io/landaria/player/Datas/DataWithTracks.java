/*
 * Pairs a track collection with a list of albums so both can be passed as one data holder.
 */
package io.landaria.player.Datas;

import io.landaria.player.Datas.local.LocalAlbum;
import io.landaria.player.Datas.main.LocalAudios;

import java.util.List;

public final class DataWithTracks implements DataHolder<LocalAudios> {
    private final LocalAudios source;
    private final List<LocalAlbum> items;

    public DataWithTracks(
        LocalAudios source, List<LocalAlbum> items) {
        this.source = source;
        // Stores the caller's list reference as given; changes the caller makes to it show through
        // getItems.
        this.items = items;
    }

    @Override
    public LocalAudios getSource() {
        return source;
    }

    public final List<LocalAlbum> getItems() {
        return this.items;
    }
}
