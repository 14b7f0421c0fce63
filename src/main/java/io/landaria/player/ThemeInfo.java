/*
 * Immutable value holding a theme's name and path exactly as passed to the constructor.
 */
package io.landaria.player;

public final class ThemeInfo {

    private final String name;

    private final String path;

    public ThemeInfo(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPath() {
        return this.path;
    }
}
