/*
 * Holds a single value in a ViewModel so it outlives configuration changes.
 */
package io.landaria.player.Datas;

import androidx.lifecycle.ViewModel;

/**
 * Покрываем data классы
 */
public class DataViewModel<DATA> extends ViewModel {
    private DATA value;

    public void setValue(DATA valueP) {
        // Plain assignment with no change notification; observers must read getValue again.
        value = valueP;
    }

    public DATA getValue() {
        return value;
    }
}
