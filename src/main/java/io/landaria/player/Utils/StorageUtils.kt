/*
 * Finds mount points of internal and removable storage. On API 23+ it lists the entries under
 * /storage, and on older versions it builds candidates from environment variables and fixed sdcard
 * paths. Both routes share cachedStorages, so the first to run fills it for the other, and
 * clearCache or refreshStorages forces a rebuild. storages returns all roots, including the
 * internal external-storage directory on API 23+, while sdCardPaths returns only removable ones.
 */
package io.landaria.player.Utils

import android.os.Build
import android.os.Environment
import android.text.TextUtils
import java.io.File
import java.util.Collections

object StorageUtils {

    private var storageRoot = "/storage"
    @Volatile
    private var cachedStorages: HashSet<String>? = null

    // обнаружим папки с картами памяти
    private val storageDirs:HashSet<String>
        get(){
            // When EMULATED_STORAGE_TARGET is unset, EXTERNAL_STORAGE or the fixed
            // /storage/sdcard0 becomes the primary candidate.
            val storages = HashSet<String>()

            val mExternalStorage = System.getenv("EXTERNAL_STORAGE")
            val mSecondaryStorage = System.getenv("SECONDARY_STORAGE")
            val mEmuStorage = System.getenv("EMULATED_STORAGE_TARGET")

            val addEmulated = TextUtils.isEmpty(mEmuStorage)
            if (addEmulated) {
                if (TextUtils.isEmpty(mExternalStorage)) {
                    storages.add("/storage/sdcard0")
                } else {
                    storages.add(mExternalStorage!!)
                }
            } else {
                // ищем эмулятор(номер пользователя)
                val userNumber = if (Build.VERSION.SDK_INT >= 17) {
                    // Example: /storage/emulated/0 splits into segments ending in "0", which
                    // parses as a number, giving EMULATED_STORAGE_TARGET + "/0"; a non-numeric
                    // last segment adds nothing.
                    val folders = Environment.getExternalStorageDirectory().absolutePath
                            .split(File.separator.toRegex())
                            .dropLastWhile { it.isEmpty() }.toTypedArray()
                    val lastFolder = folders[folders.size - 1]
                    val isNumber = try {
                        Integer.valueOf(lastFolder)
                        true
                    } catch (e: NumberFormatException) {
                        false
                    }
                    if (isNumber) lastFolder else null
                } else null
                if (!TextUtils.isEmpty(userNumber))
                    storages.add(mEmuStorage + File.separator + userNumber)
            }
            if (!TextUtils.isEmpty(mSecondaryStorage)) {
                // SECONDARY_STORAGE can list several paths joined by the path separator, and each
                // one is added.
                Collections.addAll(storages, *mSecondaryStorage!!.split(File.pathSeparator.toRegex())
                        .dropLastWhile { it.isEmpty() }.toTypedArray())
            }

            val possibleAdds = HashSet<String>()
            // определение дополнительных насителей
            for (i in 1..3) {
                storages.add("/storage/sdcard$i")
            }
            // Only paths that exist and can be listed survive, so the fixed sdcard1 to sdcard3
            // guesses drop out when absent.
            for (possible in storages) {
                val path = File(possible)
                if (path.exists() && path.listFiles() != null)
                    possibleAdds.add(possible)
            }
            return possibleAdds
        }

    private val storageRoots: HashSet<String>
        get() {
            // The same set as getPossibleSdCardsMarshmallow plus the canonical external-storage
            // directory.
            val set = HashSet<String>(getPossibleSdCardsMarshmallow())
            // внутренняя карта памяти
            set.add(FileUtils.getCanonicalPathSafe(Environment.getExternalStorageDirectory()))

            return set
        }

    private val legacyStorages: HashSet<String>
        get() {
            if (cachedStorages == null) {
                // Filled from storageDirs only when no cache exists yet; paths are made canonical
                // so symlinked duplicates collapse.
                cachedStorages = storageDirs.map {
                    File(it)
                }.filter {
                    it.exists()
                }.mapTo(HashSet()) {
                    FileUtils.getCanonicalPathSafe(it)
                }
            }
            return cachedStorages!!
        }

    /**
     * Legacy roots minus the primary external-storage directory, copied so the cached set stays
     * intact.
     */
    private val secondaryStorages: HashSet<String>
        get() = HashSet(legacyStorages).apply {
            remove(FileUtils.getCanonicalPathSafe(Environment.getExternalStorageDirectory()))
        }

    // попроще и поновой версии не использовать медотод storageDirs
    private fun getPossibleSdCardsMarshmallow(): HashSet<String> {
        if (cachedStorages == null) {
            val possibleStorages = HashSet<String>()
            val directories = File(storageRoot).list()
            // With two or fewer entries under /storage nothing is collected and an empty set is
            // cached. Example: entries emulated, self and 1234-5678 yield only /storage/1234-5678,
            // because paths are made canonical first and then compared.
            if (directories != null && directories.size > 2) {
                for (directory in directories.asSequence().filterNotNull().map {
                    FileUtils.getCanonicalPathSafe(File(storageRoot, it))
                }){
                    // не добавляем emulated, self и usbotg
                    if (!directory.startsWith("$storageRoot/emulated") &&
                            directory != "$storageRoot/self" && directory != "$storageRoot/usbotg")
                        possibleStorages.add(directory)
                }
            }
            cachedStorages = possibleStorages
        }
        return cachedStorages!!
    }

    val storages: HashSet<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) storageRoots
                else legacyStorages

    val sdCardPaths: HashSet<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getPossibleSdCardsMarshmallow()
            else secondaryStorages

    fun getStorageFiles() = storages.map { File(it) }

    fun refreshStorages() = clearCache()

    /**
     * The next read of storages or sdCardPaths rescans the file system.
     */
    fun clearCache() {
        cachedStorages = null
    }
}
