/*
 * Holds one category as Moshi reads it from JSON: its id, name and color, all kept as strings and
 * exposed only through getters.
 */
package io.landaria.player.Apis.models;

import com.squareup.moshi.Json;

public final class Category {

    @Json(name = "id")
    private String id;

    @Json(name = "name")
    private String name;

    @Json(name = "color")
    private String color;

    public final String getColor() {
        return color;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

}
