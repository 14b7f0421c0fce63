/*
 * Holds a price block read from JSON: a price list, an availability flag, and a second price list
 * taken from the field sale_in_app_dropp.
 */
package io.landaria.player.Apis.models;

import com.squareup.moshi.Json;

import java.util.List;

public final class PriceInfo {

    /**
     * With no Json annotation, prices and available are matched by their field names.
     */
    private List<Price> prices;

    private boolean available;

    @Json(name = "sale_in_app_dropp")
    private List<Price> saleInAppDrop;

    public final List<Price> getSaleInAppDrop() {
        return saleInAppDrop;
    }

    public final List<Price> getPrices() {
        return prices;
    }

    public final boolean isAvailable() {
        return available;
    }

}
