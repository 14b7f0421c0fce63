package io.landaria.player.Apis

/**
 * A small string store under keys: the app preferences or private files.
 */
interface WriteRead {
    fun read(cacheKey: String): String?

    fun write(cacheKey: String, cacheValue: String)
}
