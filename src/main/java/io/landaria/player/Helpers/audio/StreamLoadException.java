/*
 * Checked exception with networkError and reload flags; only reload is exposed, through getReload.
 */
package io.landaria.player.Helpers.audio;

public final class StreamLoadException extends Exception {

    private boolean networkError;
    private boolean reload;

    public final boolean getReload() {
        return this.reload;
    }
}
