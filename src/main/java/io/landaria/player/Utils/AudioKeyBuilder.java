/*
 * Turns an audio's artist, title and album into string keys prefixed "title_" or "album_".
 * buildKey makes one key for one prefix, and isKeyAllowed vetoes album keys. buildKeys runs
 * buildKey for both prefixes in array order and drops nulls. buildKeysForList repeats buildKeys
 * per artist, then flattens and sorts the result. The mask-taking static methods fill in default
 * arguments before delegating.
 */
package io.landaria.player.Utils;

import io.landaria.player.Datas.main.AbsAudio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AudioKeyBuilder {

    /**
     * The allowed prefixes; their order makes buildKeys return the title key before the album key.
     */
    private static final String[] IDENTIFIER_TYPES = new String[]{"title_", "album_"};

    public static final AudioKeyBuilder INSTANCE;

    static {
        AudioKeyBuilder instance = new AudioKeyBuilder();
        INSTANCE = instance;
    }

    private AudioKeyBuilder(){}

    /**
     * Bit 2 of mask means no type was given, so the title key is built; obj is unused.
     */
    public static /* synthetic */ String keyForAudio(AudioKeyBuilder instance, AbsAudio absAudio, String str, int mask, Object obj) {
        if ((mask & 2) != 0) {
            str = "title_";
        }
        return instance.keyForAudio(absAudio, str);
    }

    /**
     * Bit 8 of mask defaults distinctIfMultiple to false; obj is unused.
     */
    public static /* synthetic */ List buildKeys(AudioKeyBuilder instance, String str, String str2, String str3, boolean distinctIfMultiple, int mask, Object obj) {
        if ((mask & 8) != 0) {
            distinctIfMultiple = false;
        }
        return instance.buildKeys(str, str2, str3, distinctIfMultiple);
    }

    /**
     * Same default as above: bit 8 of mask turns de-duplication off.
     */
    public static /* synthetic */ List buildKeysForList(AudioKeyBuilder instance, List list, String str, String str2, boolean distinctIfMultiple, int mask, Object obj) {
        if ((mask & 8) != 0) {
            distinctIfMultiple = false;
        }
        return instance.buildKeysForList(list, str, str2, distinctIfMultiple);
    }

    /**
     * Rejects any type other than the two prefixes, so buildKey and keyForAudio throw
     * IllegalArgumentException on an unknown type.
     */
    private static void checkIdentifierType(String str) {
        if (!kotlin.collections.ArraysKt.contains(IDENTIFIER_TYPES, str)) {
            throw new IllegalArgumentException("Invalid identifierType = " + str);
        }
    }

    // Album keys need a non-empty album
    private static boolean isKeyAllowed(String str, String str2) {
        checkIdentifierType(str);
        // Only the "album_" type with a null or empty album reaches false; "title_" requests pass
        // even when every field is empty.
        if (str.hashCode() != -1415163952 || !str.equals("album_") || !(str2 == null || str2.length() == 0)) {
            return true;
        }
        return false;
    }

    public static String keyForAudio(AbsAudio absAudio, String str) {
        return buildKey(absAudio.getArtist(), absAudio.getTitle(), absAudio.getAlbum(), str);
    }

    /**
     * Returns null when isKeyAllowed refuses; otherwise joins the non-empty fields with "_" after
     * the prefix. With artist "A", album "B", title "T": "title_" gives "title_A_B_T" and "album_"
     * gives "album_A_B". An empty part is skipped together with its separator, so an empty album
     * gives "title_A_T".
     */
    public static String buildKey(String artist, String title, String album, String identifierType) {
        if (!isKeyAllowed(identifierType, album)) {
            return null;
        }
        StringBuilder sb = new StringBuilder(identifierType);
        int hashCode = identifierType.hashCode();
        // Branches on the hash, then confirms with equals; checkIdentifierType has already limited
        // the type to the two prefixes.
        if (hashCode != -1415163952) {
            if (hashCode == -873453305 && identifierType.equals("title_")) {
                boolean titleEmpty = true;
                if (!(artist == null || artist.length() == 0)) {
                    sb.append(artist);
                    sb.append("_");
                }
                if (!(album == null || album.length() == 0)) {
                    sb.append(album);
                    sb.append("_");
                }
                // The title goes last with no separator after it, so an empty title leaves a
                // trailing "_", e.g. "title_A_".
                if (title != null && title.length() != 0) {
                    titleEmpty = false;
                }
                if (!titleEmpty) {
                    sb.append(title);
                }
            }
        } else if (identifierType.equals("album_")) {
            boolean albumEmpty = true;
            if (!(artist == null || artist.length() == 0)) {
                sb.append(artist);
                sb.append("_");
            }
            if (album != null && album.length() != 0) {
                albumEmpty = false;
            }
            if (!albumEmpty) {
                sb.append(album);
            }
        }
        return sb.toString();
    }

    public static List<String> keysForAudio(AbsAudio absAudio, boolean distinctIfMultiple) {
        return buildKeys(absAudio.getArtist(), absAudio.getTitle(), absAudio.getAlbum(), distinctIfMultiple);
    }

    /**
     * Keys come out title first, then album when the album is non-empty. distinct runs only when
     * there are at least two keys and distinctIfMultiple is set.
     */
    public static List<String> buildKeys(String artist, String title, String album, boolean distinctIfMultiple) {
        String[] strArr = IDENTIFIER_TYPES;
        Collection arrayList = new ArrayList();
        for (String identifierType : strArr) {
            String buildKey = INSTANCE.buildKey(artist, title, album, identifierType);
            if (buildKey != null) {
                arrayList.add(buildKey);
            }
        }
        List keys = kotlin.collections.CollectionsKt.toList((Iterable) arrayList);
        if (!(keys.size() <= 1 || !distinctIfMultiple)) {
            keys = kotlin.collections.CollectionsKt.distinct((Iterable) keys);
        }
        return keys;
    }

    /**
     * A null or empty artist list is treated as a single null artist. Otherwise each artist yields
     * its own keys, which are flattened and sorted. Duplicates are dropped only on request:
     * artists ["B","A"], title "T" and an empty album give ["title_A_T","title_B_T"].
     */
    public static List<String> buildKeysForList(List<String> artists, String title, String album, boolean distinctIfMultiple) {
        boolean noArtists = true;
        if (artists != null && !artists.isEmpty()) {
            noArtists = false;
        }
        if (noArtists) {
            return buildKeys(null, title, album, distinctIfMultiple);
        }
        Collection arrayList = new ArrayList(kotlin.collections.CollectionsKt.count((Iterable) artists));
        for (String artist : artists) {
            arrayList.add(INSTANCE.buildKeys(artist, title, album, distinctIfMultiple));
        }
        List keys = kotlin.collections.CollectionsKt.sorted((Iterable) kotlin.collections.CollectionsKt.toList((Iterable) kotlin.collections.CollectionsKt.flatten((Iterable) arrayList)));
        if (!(keys.size() <= 1 || !distinctIfMultiple)) {
            keys = kotlin.collections.CollectionsKt.distinct((Iterable) keys);
        }
        return keys;
    }
}
