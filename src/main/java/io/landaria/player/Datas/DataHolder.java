package io.landaria.player.Datas;

import io.landaria.player.Datas.main.AbsAudios;

/**
 * Anything built from an audio collection and able to return it.
 */
public interface DataHolder<T extends AbsAudios<?>> {
    T getSource();

    default T items() {
        return getSource();
    }
}
