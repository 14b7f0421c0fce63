/*
 * Header data for a playlist detail screen. The tracks come from the source, while covers and
 * subtitle come from the playlist object.
 */
package io.landaria.player.Datas;

import io.dropp.player.R;
import io.reactivex.Observable;
import io.landaria.player.Datas.local.PlaylistData;
import io.landaria.player.Datas.main.LocalAudios;

import java.util.List;

public final class PlaylistDetailData extends BaseData<LocalAudios> {
    private final PlaylistData playlist;

    public PlaylistDetailData(
        LocalAudios source,
        PlaylistData playlist) {
        super(source);
        this.playlist = playlist;
    }

    @Override
    public int getDefaultImage() {
        return R.attr.playlist_top_image_default;
    }

    @Override
    public Observable<List<String>> getCovers() {
        // Covers come from the playlist itself, not from a lookup over the track list.
        return this.playlist.getCovers2();
    }

    @Override
    public String getSubtitle() {
        // A playlist without a title fails here with a NullPointerException instead of returning
        // null to the header.
        String title = this.playlist.getTitle();
        if (title == null) {
            throw new NullPointerException();
        }
        return title;
    }
}
