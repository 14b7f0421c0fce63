/*
 * Runs CoverFetchTask for an audio on the io scheduler. A result with a non-empty cached path
 * posts a reload_image event, and any error is dropped.
 */
package io.landaria.player.Fragments;

import android.annotation.SuppressLint;

import io.landaria.player.Datas.main.AbsAudio;
import io.landaria.player.Tasks.CoverFetchTask;
import io.landaria.player.Utils.Async;

public final class AudioTasks {

    @SuppressLint("CheckResult")
    private static final void scheduleReload(AbsAudio audio) {
        Async.INSTANCE.INSTANCE.fromCallable(
                new CoverFetchTask(audio), io.reactivex.schedulers.Schedulers.io()).subscribe(ReloadImageConsumer.INSTANCE, ErrorIgnoringConsumer.INSTANCE);
    }

    public static final void reloadAudioImage(AbsAudio audio) {
        scheduleReload(audio);
    }
}
