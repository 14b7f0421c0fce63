package music.widgets.meta

/**
 * Metadata extras shared with the widgets app ("com.widgets.music").
 */
object CoverMetadata {
    /** The "com.widgets.music.cover_default" value: the album art is the fallback cover. */
    const val DEFAULT_COVER_FLAG = 1L
}
