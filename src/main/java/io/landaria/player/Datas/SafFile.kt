/*
 * Implements NeoFile over a Storage Access Framework DocumentFile. A java.io.File kept beside it
 * serves only as the path for naming and error messages, while existence, listing, rename, delete
 * and stream calls go through the DocumentFile and the app's ContentResolver. Children are built
 * as SafFiles whose File is the parent's File plus the child name. The companion's
 * resolveDocumentFile walks from a tree-root DocumentFile down to a nested path.
 */
package io.landaria.player.Datas

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import io.landaria.player.App
import io.landaria.player.Utils.FileUtils
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class SafFile(file: File, private val documentFile: DocumentFile) : NeoFile(file) {

    override fun child(s: String): NeoFile? {
        // A missing child is created: the extension is split off and mapped to a MIME type through
        // MimeTypeMap, falling back to an empty type when there is no extension or no mapping. For
        // example, "song.mp3" is created as "song" with audio/mpeg, and the stripped name is also
        // used for the returned File.
        var name = s
        return (documentFile.findFile(name)
                ?: run {
                    var mime = ""
                    FileUtils.getExtension(name)?.let {
                        name = FileUtils.removeExtension(name)
                        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) ?: ""
                    }
                    documentFile.createFile(mime, name)
                })?.let { SafFile(File(getFile(), name), it) }
    }

    override fun childDir(s: String): SafFile? {
        // Always asks the provider to create the directory without looking for an existing one; a
        // null from createDirectory gives null.
        return documentFile.createDirectory(s)?.let { SafFile(File(getFile(), s), it) }
    }

    override fun exists(): Boolean {
        return documentFile.exists()
    }

    override fun createNoMediaFile(): SafFile {
        // Throws NullPointerException if the provider cannot create the .nomedia document.
        return SafFile(File(getFile(), NeoFile.getNomediaFileName()), documentFile.createFile("file/nomedia", ".nomedia")!!)
    }

    override fun delete(): Boolean {
        return documentFile.delete()
    }

    override fun renameTo(s: String): Boolean {
        val result = documentFile.renameTo(s)
        if (result) {
            // The File path changes only when the provider reports success, so it follows the
            // document's new name.
            setFile(File(FileUtils.getParentPath(path2), s))
        }
        return result
    }

    override fun listFiles(): Array<NeoFile> {
        return documentFile.listFiles().map<DocumentFile, NeoFile> { SafFile(File(getFile(), it.name), it) }.toTypedArray()
    }

    override fun isDirectory(): Boolean {
        return documentFile.isDirectory
    }

    override fun canWrite2(): Boolean {
        return documentFile.canWrite()
    }

    override fun openInputStream2(): InputStream {
        return App.instance.contentResolver.openInputStream(documentFile.uri)
                ?: throw IOException("OutputStream is NULL. path = ${getFile().path}")
    }

    override val uri: Uri
        get() = documentFile.uri

    override fun openOutputStream2(append: Boolean): OutputStream {
        if (append) {
            // The document stream is opened without an append mode, so append requests throw
            // instead.
            throw UnsupportedOperationException("Cant append here!")
        }
        return App.instance.contentResolver.openOutputStream(documentFile.uri)
                ?: throw IOException("OutputStream is NULL. path = ${getFile().path}")
    }

    companion object {
        fun resolveDocumentFile(doc: DocumentFile?, absPath: String, treePath: String, create: Boolean): DocumentFile? {
            // Equal paths mean the tree root itself. Otherwise absPath must start with treePath
            // plus a separator and doc must be non-null; for example, treePath /storage/X and
            // absPath /storage/X/Music/Rock/ give the segments Music and Rock, with the trailing
            // empty segment dropped.
            if (treePath == absPath) {
                return doc
            }

            val split = absPath.substring(treePath.length + 1).split("/".toRegex()).dropLastWhile { it.isEmpty() }

            var file: DocumentFile? = doc
            // find stops at the first segment that can be neither found nor created, leaving file
            // null; otherwise file ends at the last segment's document.
            split.find {
                file = file!!.findFile(it) ?: if (create) {
                    // Look again under the lock before creating the missing directory
                    synchronized(this) { file!!.findFile(it) ?: file!!.createDirectory(it) }
                } else {
                    null
                }
                file == null
            }

            return file
        }
    }
}
