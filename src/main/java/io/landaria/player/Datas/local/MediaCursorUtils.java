/*
 * Builds an Observable of cover file paths, taken from rows of a cursor, whose files exist on
 * disk.
 */
package io.landaria.player.Datas.local;

import android.database.Cursor;
import android.net.Uri;

import io.reactivex.Observable;
import io.landaria.player.Utils.CoverUtils;
import io.landaria.player.Utils.StringChecks;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.collections.SetsKt;

public final class MediaCursorUtils {
    /**
     * `count` is both the initial set capacity and the maximum number of paths collected. The
     * cursor factory is called only when the Observable is subscribed.
     */
    public static final Observable<Set<String>> loadExistingPaths(final int count,
                                                               final kotlin.jvm.functions.Function0<? extends Cursor> cursorFactory) {
        // Zero requested paths returns an empty set at once without ever opening a cursor.
        if (count == 0) {
            return Observable.just(SetsKt.emptySet());
        }

        return Observable.fromCallable(new Callable<Set<String>>() {
            @Override
            public Set<String> call() {
                Cursor c = (Cursor) cursorFactory.invoke();

                try {
                    HashSet<String> result = new HashSet<>(count);

                    if(c.moveToFirst()) {
                        while(true) {
                            // Cursor columns are passed in the order 1, 2, 0, 3 to build the
                            // candidate path for the current row.
                            String path = CoverUtils.INSTANCE.getLocalCoverPath(c.getString(1), c.getString(2), c.getString(0), c.getString(3), 2);
                            // The path is parsed as a Uri so a file-scheme string yields its
                            // filesystem path. Rows whose file is missing are skipped and do not
                            // count toward the limit.
                            if(!StringChecks.isEmptyOrSpecial(path) && (new File(Uri.parse(path).getPath())).exists()) {
                                if (path == null) {
                                    throw new NullPointerException();
                                }
                                result.add(path);
                                // The set drops duplicate paths, so only distinct existing files
                                // count toward the limit. With count 2 and rows yielding a, a, b,
                                // the loop stops after b.
                                if(result.size() >= (count)) {
                                    break;
                                }
                            }

                            if(c.moveToNext()) {
                                continue;
                            }

                            break;
                        }
                    }

                    return result;
                } finally {
                    // Closes the cursor on every exit, including a normal return and any exception
                    // thrown while reading rows.
                    c.close();
                }
            }
        });
    }
}
