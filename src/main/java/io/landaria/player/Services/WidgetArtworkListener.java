/*
 * A CompositePlaybackListener that alters only the metadata event. The artwork goes through
 * AbstractWidget.limitBitmapSize before being fanned out, and every other event is forwarded
 * unchanged by the inherited loops.
 */
package io.landaria.player.Services;

import android.graphics.Bitmap;

import io.landaria.player.Datas.main.AbsAudio;
import io.landaria.player.Utils.ColorUtils.CoverColors;
import io.landaria.player.Widgets.AbstractWidget;

import java.util.List;

/**
 * Прогоняет обложку через AbstractWidget.limitBitmapSize перед тем,
 * как передать её остальным слушателям.
 */
public final class WidgetArtworkListener extends CompositePlaybackListener {

    public WidgetArtworkListener(List<? extends PlaybackListener> listeners) {
        super(listeners);
    }

    @Override
    public void onTrackMetadata(AbsAudio track, int position, boolean isPlaying, int tracksCount,
            Bitmap artwork, String artworkThumb, CoverColors colors) {
        // The result of limitBitmapSize replaces the original artwork for every wrapped listener.
        // The other six arguments pass through untouched.
        super.onTrackMetadata(track, position, isPlaying, tracksCount,
                AbstractWidget.Companion.limitBitmapSize(artwork), artworkThumb, colors);
    }
}
