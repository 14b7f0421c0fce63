/*
 * Exposes a track collection as an album header. The subtitle is fixed when the object is built,
 * while the cover lookup is deferred into an Observable. Genre, year and track-count text come
 * from the shared tags of the underlying tracks. `describe` turns the tracks' artist strings into
 * one clickable line with a separate clickable range per artist.
 */
package io.landaria.player.Datas;

import io.dropp.player.R;
import io.reactivex.Observable;
import io.landaria.player.Datas.local.LocalAlbum;
import io.landaria.player.Datas.main.LocalAudio;
import io.landaria.player.Datas.main.LocalAudios;
import io.landaria.player.Helpers.ClickSpans;
import io.landaria.player.Helpers.ToggleColorSpan;
import io.landaria.player.Utils.AudioKeyBuilder;
import io.landaria.player.Utils.CoverUtils;
import io.landaria.player.Utils.TextFormatUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class AlbumData extends BaseData<LocalAudios> {
    /**
     * Computed once in the constructor from the source's common album, so later changes to the
     * source do not update it.
     */
    private final String subtitle;
    /**
     * Built with fromCallable, so the cover search runs each time a subscriber subscribes, not in
     * the constructor.
     */
    private final Observable<List<String>> covers;

    public AlbumData(final LocalAudios audios) {
        super(audios);
        subtitle = TextFormatUtils.albumOrUnknown(audios.getCommonAlbum());

        covers = Observable.fromCallable(new Callable<List<String>>() {
            @Override
            public final List<String> call() {
                // An empty source skips the lookup and yields an empty list.
                if (audios.size() > 0) {
                    String albumName = audios.getItemOrNull(0).getAlbum();

                    // Keys are built from the artist strings of every track plus the first track's
                    // album; the cover search then resolves paths relative to the first track's
                    // URL.
                    List<String> keys = AudioKeyBuilder.buildKeysForList(loadTitles(), null, albumName, false);
                    CharSequence loadedCover = CoverUtils.INSTANCE.findCover(keys,
                            CoverUtils.INSTANCE.createPathResolver(audios.getItemOrNull(0).getUrl()), 2, false);

                    // A null or zero-length cover result falls through to the no-argument
                    // emptyList() call.
                    if (!(loadedCover == null || loadedCover.length() == 0)) {
                        return CollectionsKt.listOf(loadedCover.toString());
                    }
                }

                return CollectionsKt.emptyList();
            }
        });
    }

    /**
     * Despite its name, this returns each track's artist in source order, with a null artist
     * replaced by an empty string so the list has exactly one entry per track.
     */
    private final List<String> loadTitles() {
        Iterable<LocalAudio> tracks = getSource().getItems();
        Collection<String> titles = new ArrayList<>(CollectionsKt.count(tracks));
        Iterator<LocalAudio> iterator = tracks.iterator();

        while (iterator.hasNext()) {
            LocalAudio it = iterator.next();
            String artist = it.getArtist();
            if (artist == null) {
                artist = "";
            }
            titles.add(artist);
        }

        return CollectionsKt.toList((Iterable) titles);
    }

    public final CharSequence describe(ToggleColorSpan.Companion.SpanColorSource
                                         colorSource) {
        // Without a color source no spans are built; the artists are sorted and joined into plain
        // text.
        if (colorSource == null) {
            return LocalAlbum.Companion.joinArtists(CollectionsKt.sorted(loadTitles()));
        }
        // Zero or one artist needs no ranges: getOrNull gives null for an empty list, which
        // artistOrUnknown handles.
        if (loadTitles().size() <= 1) {
            return ClickSpans.makeClickable(TextFormatUtils.artistOrUnknown(CollectionsKt.getOrNull(loadTitles(), 0)), colorSource);
        }
        StringBuilder sb = new StringBuilder();
        List ranges = new ArrayList();
        int length = 0;
        for (String it : loadTitles()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(TextFormatUtils.textOrResource(it, R.string.unknown));
            // Each range covers just the artist text, not the separator. For artists "A" and "BC"
            // the text is "A, BC" and the ranges are (0,1) and (3,5).
            ranges.add(new Pair(Integer.valueOf(length), Integer.valueOf(sb.length())));
            // Adding 2 skips the ", " that the next iteration appends before its artist.
            length = sb.length() + 2;
        }
        return ClickSpans.makeClickableRanges(sb.toString(), colorSource, ranges);
    }

    public final String getAlbum() {
        return getSource().getCommonAlbum();
    }

    /**
     * The genre the album's tracks share, or null when they differ or have none.
     */
    public final String getGenre() {
        List<LocalAudio> tracks = getSource().getItems();
        String genre = tracks.isEmpty() ? null : tracks.get(0).getGenre();
        for (LocalAudio track : tracks) {
            if (genre == null || !genre.equals(track.getGenre())) {
                return null;
            }
        }
        return genre;
    }

    /**
     * The year the album's tracks share, or null when they differ or it is unknown (0).
     */
    public final String getYear() {
        Integer year = getSource().getCommonYear();
        return year == null || year == 0 ? null : String.valueOf(year);
    }

    public final String getTrackCountText() {
        // Returns text such as "(12)", or null for an empty source, so nothing is shown for zero
        // tracks.
        Integer trackCount = getSource().size();
        if (trackCount != null && trackCount != 0) {
            return "(" + trackCount + ")";
        }
        return null;
    }

    @Override
    public int getDefaultImage() {
        return R.attr.album_top_image_default;
    }

    @Override
    public Observable<List<String>> getCovers() {
        return covers;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }
}
