/*
 * Holds a store catalog read by Moshi: lists of badges, banners, categories and entries, each
 * under the JSON field of the same name. The getters return the lists as they were read.
 */
package io.landaria.player.Apis.models;

import com.squareup.moshi.Json;

import java.util.List;

public final class StoreData {

    @Json(name = "badges")
    private List<Badge> badges;

    @Json(name = "banners")
    private List<Banner> banners;

    @Json(name = "categories")
    private List<Category> categories;

    @Json(name = "entries")
    private List<StoreEntryData> entries;

    public final List<Badge> getBadges() {
        return badges;
    }

    public final List<Banner> getBanners() {
        return banners;
    }

    public final List<Category> getCategories() {
        return categories;
    }

    public final List<StoreEntryData> getEntries() {
        return entries;
    }

}
