package io.landaria.player.Datas.main;

/**
 * Композиция Entry = Audio + title, то есть композиция со своими отображаемыми параметрами
 */
public class AudioEntry<T extends AbsAudio> {
    /**
     * Display title kept apart from the audio it names.
     */
    private final String title;
    private final T audio;

    public AudioEntry(String title, T audio) {
        this.title = title;
        this.audio = audio;
    }

    public final T getAudio() {
        return this.audio;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Plain entries are never folders; subclasses may override.
     */
    public boolean isFolder() {
        return false;
    }
}
