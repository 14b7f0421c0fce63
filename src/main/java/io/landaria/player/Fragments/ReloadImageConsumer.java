package io.landaria.player.Fragments;

import io.landaria.player.Datas.args.ArgsBuilder;
import io.landaria.player.Helpers.ImagePathData;

final class ReloadImageConsumer<T> implements io.reactivex.A.g_2<ImagePathData> {

    public static final ReloadImageConsumer INSTANCE = new ReloadImageConsumer();

    ReloadImageConsumer() {
    }

    /**
     * ".reload_image" is posted only for a non-empty cached path; an empty path posts nothing.
     */
    @Override
    public final void a(ImagePathData t) {
        if (t.getImageCachedPath().length() > 0) {
            org.greenrobot.eventbus.c_2.b().b(new ArgsBuilder(".reload_image"));
        }
    }

}
