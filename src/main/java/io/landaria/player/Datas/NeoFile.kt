/*
 * Wraps a java.io.File so callers can read, write, list, rename and share it through one type.
 * newInstance picks the variant: on API 23 and above, a path under a known SD-card root with a
 * stored externalstorage tree URI gets a cached SafFile, and anything else, or a SafFile that
 * cannot write, becomes a plain NeoFile. The companion also holds copy helpers and SD-card path
 * utilities.
 */
package io.landaria.player.Datas

import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import io.landaria.player.App
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.MainActivity
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.PackageUtils
import io.landaria.player.Utils.StorageUtils
import io.landaria.player.Utils.StringUtils
import io.landaria.player.Helpers.AppLogger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.LinkedHashMap

/**
 * Обёртка над `java.io.File`, решающая все случаи: обычный файл,
 * content:// через [GenericFileProvider], или SAF (`DocumentFile`) на съёмной SD.
 */
open class NeoFile(private var file: File) {

    /**
     * Always builds a plain wrapper here; the return type is nullable, and copyToFile treats null
     * as failure.
     */
    open fun child(name: String): NeoFile? = NeoFile(File(file, name))

    open fun childDir(name: String): NeoFile? {
        val childFile = File(file, name)
        childFile.mkdirs()
        return NeoFile(childFile)
    }

    open fun openOutputStream2(append: Boolean): OutputStream {
        return FileOutputStream(file)
    }

    /** PackageUtils' name for openOutputStream2. */
    fun openOutputStream(append: Boolean): OutputStream = openOutputStream2(append)

    protected fun setFile(file: File) {
        this.file = file
    }

    open fun canWrite2(): Boolean {
        return file.canWrite()
    }

    open fun createNoMediaFile(): NeoFile? {
        // Writes the .nomedia marker inside this directory and returns its wrapper only when
        // mainHelper.createFile reports success, otherwise null.
        with(File(file, nomediaFileName)) {
            return if (MainActivity.mainHelper.createFile("nomedia content", this)) NeoFile(this) else null
        }
    }

    open fun delete(): Boolean {
        return file.delete()
    }

    open fun renameTo(newName: String): Boolean {
        // The new file stays in the same parent, e.g. /a/b/x.mp3 renamed to y.mp3 targets
        // /a/b/y.mp3.
        val newFile = File(FileUtils.getParentPath(path2), newName)
        return file.renameTo(newFile)
    }

    open fun exists() = file.exists()

    fun getFile() = file

    val path2: String
        get() = file.absolutePath

    open val uri: Uri
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                FileProvider.getUriForFile(App.instance, App.instance.packageName + ".Helpers.GenericFileProvider.all", file)
            } catch (exception: Exception) {
                CrashReporter.ignore(exception)
                Uri.fromFile(file)
            }
        } else
            Uri.fromFile(file)

    open fun isDirectory() = file.isDirectory

    open fun listFiles(): Array<NeoFile>? {
        val list = file.list()
        // Null when File.list fails or this is not a directory; children are wrapped as plain
        // NeoFile, not through newInstance.
        return list?.map { NeoFile(File(file, it)) }?.toTypedArray()
    }

    @Throws(IOException::class)
    open fun openInputStream2(): InputStream {
        return FileInputStream(file)
    }

    companion object {

        private var nomediaFileName = ".nomedia"

        private var externalStorageAuthority = "content://com.android.externalstorage.documents"

        /**
         * Keyed by absolute path; entries are only added by newInstance and never removed, so a
         * resolved SafFile lives for the process.
         */
        private val instances = Collections.synchronizedMap(LinkedHashMap<String, SafFile>())

        /**
         * Computed once when the companion initializes and used as the prefix of cache file names.
         */
        private val appSignature = PackageUtils.getSignatureHashes(App.instance, App.instance.packageName).toString()

        private var minSdkForSaf = 23

        fun newInstance(file: File, isDir: Boolean = false): NeoFile {
            var neoFile: SafFile? = null
            val path = file.absolutePath

            val putToInstances = { safFile: SafFile ->
                instances[path] = safFile
                safFile
            }

            if (Build.VERSION.SDK_INT >= minSdkForSaf) {
                neoFile = instances[path]
                if (neoFile == null) {
                    val sdPath = findSdCardRoot(path)
                    AppLogger.verbose("neofile: newInstanceCheckSdcard path = $path sdcard = $sdPath")
                    if (sdPath != null) {
                        val uriStr = FoldersChooserDialog.getSdCardPath(sdPath)
                        // Only a stored tree URI under the externalstorage documents authority is
                        // resolved; a missing or different URI leaves neoFile null.
                        if (uriStr != null && uriStr.startsWith(externalStorageAuthority)) {
                            val safFile = SafFile.resolveDocumentFile(DocumentFile.fromTreeUri(App.instance, Uri.parse(uriStr)), path, sdPath, isDir)
                            neoFile = if (safFile != null) SafFile(File(path), safFile) else null
                            if (neoFile is SafFile) {
                                putToInstances(neoFile)
                            }
                        }
                    }
                }
            }

            // Whether cached or new, a SafFile that cannot write falls back to a plain NeoFile for
            // the same file, and its cache entry stays.
            return if (neoFile == null || !neoFile.canWrite2()) NeoFile(file) else neoFile
        }

        fun newInstance(path: String, isDir: Boolean = false) = newInstance(File(path), isDir)

        fun copyFromFile(srcFile: File, dstFile: NeoFile): Boolean {
            return copyFile(NeoFile(srcFile), dstFile)
        }

        fun copyToFile(srcFile: NeoFile, destFile: File): Boolean {
            // The parent goes through newInstance so SD-card destinations can get a SafFile; a
            // null child gives false.
            val dstFile = newInstance(destFile.parentFile).child(destFile.name) ?: return false
            return copyFile(srcFile, dstFile)
        }

        /**
         * Streams in 1 KB chunks until read returns -1 or 0; any exception is logged and gives
         * false, possibly after part of the data was written.
         */
        fun copyFile(sourceFile: NeoFile, destinationFile: NeoFile): Boolean {
            var `in`: BufferedInputStream? = null
            var out: OutputStream? = null
            try {
                `in` = BufferedInputStream(sourceFile.openInputStream2())
                out = destinationFile.openOutputStream2(false)

                val buf = ByteArray(1024)
                var len: Int = `in`.read(buf)
                while (len > 0) {
                    out.write(buf, 0, len)
                    len = `in`.read(buf)
                }
                return true
            } catch (e: Exception) {
                AppLogger.error(e)
                return false
            } finally {
                `in`?.let {
                    try {
                        it.close()
                    } catch (e: IOException) {
                        AppLogger.error(e)
                    }

                }
                out?.let {
                    try {
                        it.close()
                    } catch (e: IOException) {
                        AppLogger.error(e)
                    }

                }
            }
        }

        fun getNomediaFileName() = nomediaFileName

        fun getExternalStorageAuthority() = externalStorageAuthority

        fun getMinSdkForSaf() = minSdkForSaf

        /**
         * Returns the first entry of StorageUtils.sdCardPaths that prefixes path, or null below
         * API 23 or with no match.
         */
        fun findSdCardRoot(path: String): String? {
            if (Build.VERSION.SDK_INT < minSdkForSaf) return null

            StorageUtils.sdCardPaths.forEach {
                if (path.startsWith(it)) return it
            }

            return null
        }

        fun isReadOnlySdCard(path: String): Boolean {
            val sdCardPath = findSdCardRoot(path)
            // True only when path is under an SD root, File.canWrite is false and the dialog does
            // not report that root writable.
            if (sdCardPath != null && !File(path).canWrite() && !FoldersChooserDialog.isWriteable(sdCardPath)) return true

            return false
        }

        fun getPathFromTreeUri(treeUriStr: String): String? {
            val treeIndex = treeUriStr.indexOf("tree/")
            if (treeIndex <= 0) return null
            val startIndex = treeIndex + 5

            return FileUtils.normalizeSlashes("/storage${treeUriStr.substring(startIndex - 1).replace("%2F", "/").replace("%3A", "/")}")
        }

        fun isSdCardMarshmallow(path: String): Boolean {
            AppLogger.verbose("neofile: isSdCardMarshmallow path = $path")
            // E.g. /storage/1234-5678 has two separators and matches, while
            // /storage/1234-5678/Music has three and does not.
            return path.startsWith("/storage") && StringUtils.countChar(path, File.separatorChar) == 2
        }

        fun getCacheFile(fileName: String): File {
            // E.g. cover.jpg becomes <signature>_cover.jpg in the external cache directory; any
            // existing file there is deleted first.
            val file = File(App.instance.externalCacheDir, "${appSignature}_$fileName")
            file.delete()
            return file
        }
    }
}
