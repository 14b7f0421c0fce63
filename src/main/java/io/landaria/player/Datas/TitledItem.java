package io.landaria.player.Datas;

import io.reactivex.n;

public interface TitledItem {
    n<String> getCoverUrl();
    String getTitle2();
    String getSubtitle();
    String getPath();
    int getCount();

    /**
     * Static fallbacks; the title and subtitle defaults are null.
     */
    final class Defaults {
        public static n<String> getDefaultCoverUrl(TitledItem item) {
            return n.c("");
        }

        public static String getDefaultTitle(TitledItem item) {
            return null;
        }

        public static String getDefaultSubtitle(TitledItem item) {
            return null;
        }
    }
}
