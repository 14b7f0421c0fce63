/*
 * Converts a list to an ArrayList, copying only when it is another list type.
 */
package io.landaria.player.menu;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    public static final <W> ArrayList<W> toArrayList(List<? extends W> list) {
        if (list instanceof ArrayList) {
            // The caller's own instance is returned, so changes to the result also change the
            // argument.
            return (ArrayList<W>) list;
        } else {
            return new ArrayList<W>(list);
        }
    }
}
