package app.build.flags

/**
 * What the build is made for: the Google Play build, which takes purchases through Play billing
 * and gets its updates from the store.
 */
object StoreFlags {
    const val ISGOOGLEMARKET = true
}
