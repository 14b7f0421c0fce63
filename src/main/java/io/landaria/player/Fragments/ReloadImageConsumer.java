/*
 * Handles a finished cover fetch. When the cached image path is non-empty it posts an ArgsBuilder
 * named .reload_image on the default EventBus; an empty path posts nothing.
 */
package io.landaria.player.Fragments;

import io.landaria.player.Datas.args.ArgsBuilder;
import io.landaria.player.Helpers.ImagePathData;

final class ReloadImageConsumer<T> implements io.reactivex.functions.Consumer<ImagePathData> {

    public static final ReloadImageConsumer INSTANCE = new ReloadImageConsumer();

    ReloadImageConsumer() {
    }

    @Override
    public final void accept(ImagePathData t) {
        if (t.getImageCachedPath().length() > 0) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new ArgsBuilder(".reload_image"));
        }
    }

}
