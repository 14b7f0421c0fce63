/*
 * Opens a private app file named after the image, only when invoked, so the download can write
 * into it; MODE_PRIVATE overwrites any existing content.
 */
package io.marketing.dialogs

import android.content.Context
import java.io.FileOutputStream

internal class ImageFileOpener(private val callable: DataFromNetCallable, private val imageName: String) : Function0<FileOutputStream> {

    override fun invoke(): FileOutputStream {
        return callable.manager.appContext.openFileOutput(imageName, Context.MODE_PRIVATE)
    }
}
