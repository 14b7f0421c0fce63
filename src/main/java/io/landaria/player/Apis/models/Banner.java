/*
 * Moshi reads a banner's name and its promo, a LocalizedUrl, from JSON fields of the same names.
 */
package io.landaria.player.Apis.models;

import com.squareup.moshi.Json;

public final class Banner {

    @Json(name = "name")
    private String name;

    @Json(name = "promo")
    private LocalizedUrl promo;

    public final String getName() {
        return name;
    }

    public final LocalizedUrl getPromo() {
        return promo;
    }
}
