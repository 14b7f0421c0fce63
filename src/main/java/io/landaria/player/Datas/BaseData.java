/*
 * Base for header data built around a track list. It holds the source and builds the shared
 * description line. Subclasses supply the default image, covers and subtitle.
 */
package io.landaria.player.Datas;

import io.dropp.player.R;
import io.reactivex.Observable;
import io.landaria.player.menu.AudioList;
import io.landaria.player.Utils.TextFormatUtils;
import io.landaria.player.Utils.ThemeUtils;

import java.util.List;

public abstract class BaseData<T extends AudioList<?>> implements DataHolder<T> {
    private final T source;

    public BaseData(T source) {
        this.source = source;
    }

    public final int getBackgroundAttr() {
        return R.attr.top_image_background_default;
    }

    public abstract int getDefaultImage();
    public abstract Observable<List<String>> getCovers();

    /**
     * Joins the pluralised track count and the formatted total duration with " - ", both read from
     * the same source.
     */
    public final String getDescription() {
        return ThemeUtils.INSTANCE.getQuantityString(R.plurals.tracks, ((AudioList) source).size()) + " - " + TextFormatUtils.formatDuration(((AudioList) source).getTotalDuration());
    }

    public abstract String getSubtitle();

    @Override
    public T getSource() {
        return this.source;
    }
}
