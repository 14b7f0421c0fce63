/*
 * Adapts a list of items to AudioCollection by indexing and sizing straight from that list.
 */
package io.landaria.player.Datas;

import java.util.List;

public final class ItemList implements AudioCollection {
    private List<? extends Item> items;

    public ItemList(List<? extends Item> items) {
        this.items = items;
    }

    public final List<Item> getItems() {
        // Unchecked cast that lets callers see the wildcard list as List<Item>; it is the same
        // list object, not a copy.
        return (List<Item>) this.items;
    }

    @Override
    public Item get(int itemPosition) {
        return this.items.get(itemPosition);
    }

    @Override
    public int size() {
        return this.items.size();
    }
}
