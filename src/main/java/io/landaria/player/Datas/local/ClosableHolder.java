package io.landaria.player.Datas.local;

import io.landaria.player.Datas.DataViewModel;

public final class ClosableHolder extends DataViewModel<CursorList<?>> {
    @Override
    protected void onCleared() {
        // After super.onCleared(), the held list is closed; no value may have been set, hence
        // the null check.
        super.onCleared();
        CursorList list = getValue();
        if(list != null) {
            list.close();
        }
    }
}
