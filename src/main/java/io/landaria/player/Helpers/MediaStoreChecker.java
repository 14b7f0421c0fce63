/*
 * Decides whether audio has been added since the last scan. It asks the MediaStore for the newest
 * date_added value and compares it with the scan time kept by CheckMediaChangeWorker. Any
 * exception is passed to the toast error handler and counts as no update.
 */
package io.landaria.player.Helpers;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import io.landaria.player.Utils.Errors;

public final class MediaStoreChecker {
    // Compares the newest "date_added" in the MediaStore with the time of the last media scan
    public static final boolean isMediaStoreUpdated(Context context) {
        boolean updated = false;
        try {
            // Sorting in descending order with limit 1 returns only the newest row, so column 0
            // holds the largest date_added.
            Cursor query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"date_added"}, null, null, "date_added DESC limit 1");
            // A null cursor counts as no update.
            if (query == null) {
                return false;
            }
            try {
                // An empty result leaves updated false.
                if (query.moveToFirst()) {
                    long lastMediaScanTime = CheckMediaChangeWorker.Companion.getLastMediaScanTime();
                    long lastTime = query.getLong(0);
                    AppLogger appLogger = AppLogger.INSTANCE;
                    StringBuilder sb = new StringBuilder();
                    sb.append("isMediaStoreUpdated oldTime = ");
                    sb.append(lastMediaScanTime);
                    sb.append(", lastTime = ");
                    sb.append(lastTime);
                    appLogger.verbose(sb.toString());
                    // Only a strictly newer value counts: for example, equal times give false. The
                    // comparison needs both values in the same unit.
                    updated = lastMediaScanTime < lastTime;
                }
            } catch (Throwable th) {
                // Closes the cursor before rethrowing; the outer catch then handles the Exception.
                query.close();
                throw th;
            }
            query.close();
        } catch (Exception e) {
            Errors.INSTANCE.getToastErrorHandler().accept(e);
        }
        return updated;
    }
}
