/*
 * Groups nullable cached image paths, an image hash and a gallery flag.
 */
package io.landaria.player.Helpers

data class ImagePathData(
        val imageCachedPath: String?,
        val imageCachedPreviewPath: String?,
        val imageHash: String?,
        val isFromGallery: Boolean,
        val imageCachedPlaylistPath: String?
)
