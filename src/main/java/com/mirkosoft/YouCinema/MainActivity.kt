/*
 * Activity whose channelHandler is CallbackAdapter kind 16; MainActivityTest shows it sharing
 * image files and saving them to the gallery. shareImage sends one share intent to one package,
 * and uniqueFile picks a free file name.
 */
package com.mirkosoft.YouCinema

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.bridge.CallbackAdapter
import channel.CallHandler
import java.io.File

class MainActivity : Activity() {
    val channelHandler: CallHandler = CallbackAdapter(this, 16)

    /** Shares [uri] and [text] with the app [packageName]; false when that app doesn't take it. */
    fun shareImage(uri: Uri, text: String, packageName: String): Boolean {
        val intent = Intent(Intent.ACTION_SEND).setType("image/png").setPackage(packageName)
            .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Checking first avoids the ActivityNotFoundException that startActivity throws when no
        // activity matches.
        if (intent.resolveActivity(packageManager) == null) return false
        startActivity(intent)
        return true
    }

    companion object {
        /** [name] in [dir], or "base (n).ext" with the first n not yet taken. */
        fun uniqueFile(dir: File, name: String): File {
            val base = name.substringBeforeLast('.')
            var file = File(dir, name)
            var n = 1
            // With "a.png" and "a (1).png" taken, "a.png" gives "a (2).png". A name with no dot is
            // its own base, so "notes" gives "notes (1)".
            while (file.exists()) file = File(dir, "$base (${n++})" + name.removePrefix(base))
            return file
        }
    }
}
