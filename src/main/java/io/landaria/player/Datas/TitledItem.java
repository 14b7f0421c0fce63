package io.landaria.player.Datas;

import io.reactivex.Observable;

public interface TitledItem {
    Observable<String> getCoverUrl();
    String getTitle2();
    String getSubtitle();
    String getPath();
    int getCount();

    /**
     * Static fallbacks; the title and subtitle defaults are null.
     */
    final class Defaults {
        public static Observable<String> getDefaultCoverUrl(TitledItem item) {
            return Observable.just("");
        }

        public static String getDefaultTitle(TitledItem item) {
            return null;
        }

        public static String getDefaultSubtitle(TitledItem item) {
            return null;
        }
    }
}
