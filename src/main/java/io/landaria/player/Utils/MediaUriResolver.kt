/*
 * Looks up a column value, typically the file path in DATA, for a content Uri through MediaStore.
 * getValueByContentUri handles only content-scheme Uris. MediaStore's own authorities are queried
 * directly. Other providers are first matched by the id part of their document id against the
 * media table. If that fails, the provider's first row is read, and the media row sharing the most
 * column values with it is chosen. A SecurityException is logged and gives null, and each result
 * is logged at debug level.
 */
package io.landaria.player.Utils

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import io.landaria.player.Helpers.AppLogger

object MediaUriResolver {

    fun getImageDataPath(contentResolver: ContentResolver, providerUri: Uri): String? {
        return getValueByContentUri(
                contentResolver,
                providerUri,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns._ID)
    }

    @Suppress("ControlFlowWithEmptyBody")
    fun getValueByContentUri(contentResolver: ContentResolver, providerUri: Uri,
                             mediaUri: Uri, columnName: String, idColumnName: String): String? {
        var result: String? = null
        try {
            // Any other scheme leaves result null.
            if (ContentResolver.SCHEME_CONTENT == providerUri.scheme) {
                result = when (providerUri.authority) {
                    // These authorities are queried at the Uri itself and return the first row's
                    // column.
                    MediaStore.AUTHORITY, "0@media" -> queryMatchingRow(contentResolver,
                            providerUri, null, columnName, null, null)
                    else -> {
                        val image_id = getSplitDocumentId(providerUri)
                        var s = if (image_id != null) queryMatchingRow(contentResolver, mediaUri,
                                null, columnName, idColumnName + "=?", arrayOf(image_id)) else null
                        // Falls back to row matching when the id is missing or matches no media
                        // row.
                        if (s == null) s = queryFirstRow(contentResolver, providerUri, mediaUri, columnName)
                        s
                    }
                }
            }
        } catch (e: SecurityException) {
            AppLogger.error("Error during get value $columnName from $providerUri", e)
        }

        AppLogger.debug("#MediaProvider getValueByContentUri: providerUri=$providerUri, " +
                "columnName=$columnName, mediaUri=$mediaUri, result=$result")

        return result
    }

    fun getAudioDataPath(contentResolver: ContentResolver, providerUri: Uri): String? {
        return getValueByContentUri(
                contentResolver,
                providerUri,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media._ID)
    }

    private fun getSplitDocumentId(providerUri: Uri): String? {
        var result: String? = null

        // Before KitKat, or when getDocumentId throws for a non-document Uri, this returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                val wholeID = DocumentsContract.getDocumentId(providerUri)
                // "image:42" yields "42", and an id without a colon is used whole.
                val splits = wholeID.split(":".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
                result = if (splits.size > 1) splits[1] else wholeID
            } catch (e: Exception) {

            }

        }
        return result
    }

    private fun queryMatchingRow(contentResolver: ContentResolver, mediaUri: Uri,
                                 sampleRow: Map<String, String>?, columnName: String,
                                 selection: String?, selectionArgs: Array<String>?): String? {
        var queryResult: String? = null
        var maxEqualColumns = 0
        var maxEqualPosition = -1
        val cursor: Cursor? = contentResolver.query(mediaUri, null, selection, selectionArgs, null)
        cursor?.use {
            if (it.moveToFirst()) {
                // Without a sample row, the first row's column is returned. Returning inside use
                // still closes the cursor.
                if (sampleRow == null || sampleRow.isEmpty()) return it.getColumnValue(columnName)
                do {
                    var sameRow: Boolean? = null
                    var equalColumns = 0
                    // Sample columns missing from the cursor are skipped. Matches are counted only
                    // up to the first mismatch in map order, and a row where no sample column
                    // exists never counts as equal.
                    for ((key, value1) in sampleRow) {
                        val columnIndex = it.getColumnIndex(key)
                        if (columnIndex == -1) continue
                        val value2 = it.getString(columnIndex)
                        if (value1 != value2) {
                            sameRow = false
                            break
                        } else {
                            sameRow = true
                            equalColumns++
                        }
                    }
                    if (sameRow == true) return it.getColumnValue(columnName)
                    // Ties keep the earlier row. If no row matched any column, queryResult stays
                    // null.
                    if (maxEqualColumns < equalColumns) {
                        maxEqualColumns = equalColumns
                        maxEqualPosition = it.position
                    }
                } while (it.moveToNext())
                if (maxEqualColumns != 0) {
                    it.moveToPosition(maxEqualPosition)
                    return it.getColumnValue(columnName)
                }
            }
        }
        return queryResult
    }

    private fun queryFirstRow(contentResolver: ContentResolver,
                              providerUri: Uri, mediaUri: Uri, columnName: String): String? {
        val cursor: Cursor? = contentResolver.query(providerUri, null, null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val firstRow = mutableMapOf<String, String>()
                // Only non-null string values of the first row become the sample.
                for (n in it.columnNames) {
                    val value = it.getString(it.getColumnIndex(n))

                    if (value != null) firstRow[n] = value
                }
                if (!firstRow.isEmpty()) return queryMatchingRow(contentResolver, mediaUri, firstRow,
                        columnName, null, null)
            }
        }
        return null
    }

    private fun Cursor.getColumnValue(columnName: String): String? {
        return getString(getColumnIndex(columnName))
    }
}
