/*
 * Helpers for the WebView bridge: reading a stream as UTF-8 text, writing a string to a stream,
 * running a script in a WebView, and turning a Base64 string into text with rc4Crypt using the key
 * from MainActivity.cipherKey. Both stream helpers close the buffer they wrap around the stream.
 */
package io.landaria.player.vk.api

import android.os.Build
import android.util.Base64
import android.webkit.WebView
import io.landaria.player.MainActivity
import okio.Okio
import java.io.InputStream
import java.io.OutputStream
import kotlin.experimental.xor

fun readText(stream: InputStream): String {
    val inputStream = Okio.buffer(Okio.source(stream))
    val result = inputStream.readUtf8()
    inputStream.close()
    return result
}

fun decodeAndDecrypt(string: String): String {
    val decodedBytes = Base64.decode(string, Base64.DEFAULT)
    // Decryption happens in place on the decoded bytes, and the text is then built with the
    // platform default charset.
    rc4Crypt(MainActivity.cipherKey().toByteArray(), decodedBytes)
    return String(decodedBytes)
}

fun evaluateScript(view: WebView, script: String?) {
    if (!script.isNullOrEmpty()) {
        // evaluateJavascript exists only from KitKat on; older versions run the script through a
        // javascript: URL instead. Null or empty scripts are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(script, null)
        } else {
            view.loadUrl("javascript:" + script)
        }
    }
}

fun writeString(os: OutputStream, data: String) {
    Okio.buffer(Okio.sink(os)).let { sink ->
        sink.writeAll(Okio.buffer(Okio.source(data.byteInputStream())))
        sink.close()
    }
}

// RC4: key scheduling, then the keystream is XORed into data in place
fun rc4Crypt(key: ByteArray, data: ByteArray) {
    val keyLength = key.size
    val dataLength = data.size

    var temp: Byte
    var i = 0
    var j = 0
    val s = ByteArray(256)

    run {
        var row = 0
        while (row < 256) {
            s[row] = row.toByte()
            row++
        }
    }

    var row = 0
    while (row < 256) {
        // Key bytes are signed, so the sum can be negative. % 256 keeps it between -255 and 255,
        // and and 0xff maps it into 0..255; for example, -3 becomes 253. An empty key makes row %
        // keyLength throw.
        j = (j + s[row] + key[row % keyLength]) % 256 and 0xff
        temp = s[row]
        s[row] = s[j]
        s[j] = temp
        row++
    }

    var count = 0
    j = 0
    while (count < dataLength) {
        i++
        i = i % 256 and 0xff
        j = (j + s[i]) % 256 and 0xff
        temp = s[i]
        s[i] = s[j]
        s[j] = temp
        // The output index is masked the same way, so the signed sum of the two entries still
        // lands within 0..255.
        temp = s[(s[i] + s[j]) % 256 and 0xff]
        // XOR with the same keystream is its own inverse, so running this again with the same key
        // restores the original bytes.
        data[count] = temp xor data[count]
        count++
    }
}
