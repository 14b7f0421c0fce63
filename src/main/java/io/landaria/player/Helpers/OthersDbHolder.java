/*
 * Holds one OthersDB, built with the app instance when this class is first initialized.
 */
package io.landaria.player.Helpers;

import io.landaria.player.App;

public final class OthersDbHolder {
    public static final OthersDB othersDb = new OthersDB(App.Companion.getInstance());

    public static final OthersDB getOthersDb() {
        return othersDb;
    }
}
