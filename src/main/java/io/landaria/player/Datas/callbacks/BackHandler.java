/*
 * Declares two callbacks that answer back presses and back requests with a boolean.
 */
package io.landaria.player.Datas.callbacks;

public interface BackHandler {

    boolean onBackPressed();

    boolean onBackRequested();

}
