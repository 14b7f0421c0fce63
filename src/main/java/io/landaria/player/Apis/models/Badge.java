package io.landaria.player.Apis.models;

import com.squareup.moshi.Json;

public final class Badge {

    @Json(name = "id")
    private String id;

    @Json(name = "label")
    private String label;

    @Json(name = "color")
    private String color;

    @Json(name = "icon")
    private String icon;

    public final String getColor() {
        return color;
    }

    public final String getIcon() {
        return icon;
    }

    public final String getId() {
        return id;
    }

    public final String getLabel() {
        return label;
    }

}
