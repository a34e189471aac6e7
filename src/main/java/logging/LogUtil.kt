/*
 * Logging helpers that cut tags to 23 characters; debug builds its message only when that tag is
 * loggable at DEBUG.
 */
package logging

import android.util.Log

object LogUtil {
    /** Android checks isLoggable only for tags of at most 23 characters. */
    fun tag(name: String): String = name.take(23)

    fun error(e: Throwable, tag: String, msg: String) {
        Log.e(tag(tag), msg, e)
    }

    fun debug(tag: String, format: String, arg: Any?) {
        val t = tag(tag)
        if (Log.isLoggable(t, Log.DEBUG)) Log.d(t, String.format(format, arg))
    }
}
