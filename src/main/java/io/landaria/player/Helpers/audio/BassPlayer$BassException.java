package io.landaria.player.Helpers.audio;

/**
 * Checked exception with a private errorCode field that the class neither sets nor exposes.
 */
public final class BassPlayer$BassException extends Exception {

    private int errorCode;
}
