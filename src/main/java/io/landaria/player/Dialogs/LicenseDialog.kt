/*
 * Shows the license text from a raw resource in a themed dialog. readRawResource copies the
 * resource into memory byte by byte and turns it into a string, returning null if a read fails.
 * onViewCreated puts that text into the license view and sets the title.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import io.dropp.player.R
import java.io.ByteArrayOutputStream
import java.io.IOException

class LicenseDialog : AbsThemedDialog() {

    companion object {
        fun newInstance(): LicenseDialog {
            return LicenseDialog()
        }

        /**
         * The loop stops when read() returns -1 at end of stream. ByteArrayOutputStream.toString()
         * decodes the bytes with the platform default charset. On an IOException the result is
         * null, which leaves the license view empty.
         */
        fun readRawResource(context: Context, id: Int): String? {
            val inputStream = context.resources.openRawResource(id)
            val byteArrayOutputStream = ByteArrayOutputStream()

            try {
                var i = inputStream.read()
                while (i != -1) {
                    byteArrayOutputStream.write(i)
                    i = inputStream.read()
                }
                inputStream.close()
            } catch (ioException: IOException) {
                return null
            }
            return byteArrayOutputStream.toString()
        }
    }

    override val layoutId: Int
        get() = R.layout.dialog_license

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val textLicense = view.findViewById<TextView>(R.id.textLicense)
        val textTitle = view.findViewById<TextView>(R.id.textTitle)

        // activity!! throws if the fragment is not attached, so this must run only while the view
        // exists.
        textLicense.text = readRawResource(activity!!, R.raw.license)
        textTitle.setText(R.string.Licenses)
    }
}
