/*
 * Contract for an entry in a track list: its position, cover stream, tags, attached state and
 * whether it can be selected.
 */
package io.landaria.player.Datas;

import io.reactivex.Observable;
import io.landaria.player.Datas.states.AbsState;

public interface Item extends AudioInfo{
    int getPosition();

    Observable<String> getCovers();

    String getArtist();

    String getAlbum();

    String getGenre();

    String getTitle();

    void setState(AbsState<?> state);

    boolean isSelectable();

}
