/*
 * Default implementations for list items: every text field is null, items are selectable, and the
 * cover is a single empty string.
 */
package io.landaria.player.Datas;

import io.reactivex.Observable;

public abstract class BaseItem implements Item {

    @Override
    public Observable<String> getCovers() {
        // Emits one empty string rather than completing empty, so subscribers always receive a
        // value.
        return Observable.just("");
    }


    @Override
    public String getArtist() {
        return null;
    }

    @Override
    public String getGenre() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    public String getDetails() {
        return null;
    }

    /**
     * Delegates to getCovers, so a subclass that overrides getCovers also changes the list cover.
     */
    public io.reactivex.Observable<String> getCoverForList() {
        return getCovers();
    }
}
