package io.landaria.player.Views;

import android.graphics.ColorFilter;
import android.view.View;

/**
 * A seek bar drawn by a View (LandariaWave); its View members are declared here for callers that
 * hold only this type.
 */
public interface SeekBarView {

    void setMaxProgress(int maxProgress);

    int getProgress();

    void setProgress(int progress);

    void setSecondaryProgress(int secondaryProgress);

    void setFaded(boolean fade);

    void setSeekableViewCallbacks(SeekListener callbacks);

    void setColorFilter(int color, ColorFilter colorFilter);

    default void applyColorFilter(int color, ColorFilter colorFilter) {
        setColorFilter(color, colorFilter);
    }

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void setOnTouchListener(View.OnTouchListener listener);

    interface SeekListener {

        void onStartTracking(SeekBarView seekBar);

        void onProgressChanged(SeekBarView seekBar, int progress, boolean fromUser);

        void onStopTracking(SeekBarView seekBar);

        default void onSeekStart(SeekBarView seekBar) {
            onStartTracking(seekBar);
        }

        default void onSeekProgress(SeekBarView seekBar, int progress, boolean fromUser) {
            onProgressChanged(seekBar, progress, fromUser);
        }

        default void onSeekEnd(SeekBarView seekBar) {
            onStopTracking(seekBar);
        }
    }
}
