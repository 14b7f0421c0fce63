/*
 * Receives integer progress updates and a final completion signal.
 */
package io.landaria.player.Datas.callbacks;

public interface ProgressListener {
    void onProgress(int progress);

    void onComplete();
}
