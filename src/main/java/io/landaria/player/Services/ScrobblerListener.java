/*
 * Broadcasts the current track's title, album and artist to two external scrobbler protocols
 * whenever metadata arrives or the play state changes. Whether anything is sent is controlled by a
 * flag. The flag is read once from the "scrobble" preference, defaulting to false, and can later
 * be switched with setScrobbleEnabled. Each send emits two broadcasts in a fixed order. The
 * duration in both comes from PlayingService's state observable, not from the track.
 */
package io.landaria.player.Services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import io.landaria.player.Datas.main.AbsAudio;
import io.landaria.player.Utils.ColorUtils.CoverColors;

/**
 * Шлёт broadcast scrobble-интентов (Scrobble Droid + aSLFMS) при смене
 * трека и play-state.
 */
public final class ScrobblerListener extends CompositePlaybackListener.NoOpPlaybackListener {

    private final Context context;
    /**
     * Not final: it starts from the preference and is changed afterwards only through the setter.
     * Preference edits made after construction are not picked up.
     */
    private boolean scrobbleEnabled;

    public ScrobblerListener(Context context, SharedPreferences settings) {
        this.context = context;
        scrobbleEnabled = settings.getBoolean("scrobble", false);
    }

    @Override
    public void onTrackMetadata(AbsAudio track, int position, boolean isPlaying, int tracksCount,
            Bitmap artwork, String artworkThumb, CoverColors colors) {
        // Fires on every metadata event, including while paused, and passes isPlaying through.
        // track is not null-checked on this path.
        if (scrobbleEnabled) {
            sendScrobble(track, isPlaying);
        }
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying, AbsAudio audio, boolean hideNotification) {
        // A play-state change without an audio is skipped, because sendScrobble dereferences the
        // track.
        if (scrobbleEnabled && audio != null) {
            sendScrobble(audio, isPlaying);
        }
    }

    /**
     * Affects later events only. Toggling it neither sends anything nor undoes a broadcast already
     * made.
     */
    public final void setScrobbleEnabled(boolean enabled) {
        scrobbleEnabled = enabled;
    }

    private final void sendScrobble(AbsAudio track, boolean playing) {
        if (!scrobbleEnabled) {
            return;
        }

        // Протокол Scrobble Droid
        Intent scrobbleDroidIntent = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
        scrobbleDroidIntent.putExtra("playing", playing);
        scrobbleDroidIntent.putExtra("track", track.getTitle());
        scrobbleDroidIntent.putExtra("album", track.getAlbum());
        scrobbleDroidIntent.putExtra("artist", track.getArtist());
        // Duration is taken from the service's current playback state, so it describes whatever
        // the service is playing at that moment.
        scrobbleDroidIntent.putExtra("secs", PlayingService.Companion.getStateObservable().getDuration());
        context.sendBroadcast(scrobbleDroidIntent);

        // Протокол aSLFMS
        Intent aslfmsIntent = new Intent("com.adam.aslfms.notify.playstatechanged");
        // state is sent as 0 on every call, so the playing value travels only in the Scrobble
        // Droid intent.
        aslfmsIntent.putExtra("state", 0);
        aslfmsIntent.putExtra("app-name", "Landaria");
        aslfmsIntent.putExtra("app-package", context.getPackageName());
        aslfmsIntent.putExtra("artist", track.getArtist());
        aslfmsIntent.putExtra("album", track.getAlbum());
        aslfmsIntent.putExtra("track", track.getTitle());
        aslfmsIntent.putExtra("duration", PlayingService.Companion.getStateObservable().getDuration());
        context.sendBroadcast(aslfmsIntent);
    }
}
