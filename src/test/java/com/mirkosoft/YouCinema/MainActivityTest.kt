/*
 * Drives MainActivity's channelHandler with ChannelCall objects and reads the answer through a
 * ChannelResult. Robolectric shadows stand in for installed apps, started activities and gallery
 * inserts. The tests cover an unknown method, sharing to a first or second package, a missing
 * file, and saving under a cleaned name.
 */
package com.mirkosoft.YouCinema

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.core.content.FileProvider
import channel.ChannelCall
import channel.ChannelResult
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * A three-byte file in the app's files folder, which the share test sees as files/card.png in
     * the FileProvider URI.
     */
    private val image = File(activity.filesDir, "card.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }.path

    init {
        // FileProvider caches the roots of the first test's data folder; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        // "none" stays when the handler never answered, unlike a null success.
        var answer: Any? = "none"
        activity.channelHandler.onMethodCall(ChannelCall(method, mapOf(*args)), object : ChannelResult {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    private fun installSharer(pkg: String) = ComponentName(pkg, "$pkg.Share").let {
        shadowOf(activity.packageManager).addActivityIfNotPresent(it)
        // Intent.resolveActivity only matches activities whose filter has the DEFAULT category, so
        // the category is needed.
        shadowOf(activity.packageManager).addIntentFilterForActivity(it, IntentFilter(Intent.ACTION_SEND, "image/png").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun unknownMethodIsNotImplemented() = assertEquals("notImplemented", call("vibrate"))

    @Test
    fun sharesFileThroughProviderWithFirstApp() {
        installSharer("com.whatsapp")
        assertEquals(true, call("shareImageToWhatsApp", "filePath" to image, "text" to "hi"))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("content://com.mirkosoft.YouCinema.fileprovider/files/card.png", sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun sharingTriesSecondAppAndAnswersFalseWhenNoneTakesIt() {
        // With nothing installed the answer is false; once only the second package is installed,
        // the share goes there instead.
        assertEquals(false, call("shareImageToWhatsApp", "filePath" to image))
        installSharer("com.whatsapp.w4b")
        assertEquals(true, call("shareImageToWhatsApp", "filePath" to image))
        assertEquals("com.whatsapp.w4b", shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun missingFileIsNeitherSharedNorSaved() {
        installSharer("com.whatsapp")
        assertEquals(false, call("shareImageToWhatsApp", "filePath" to "/nope.png"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Saving a missing file answers null rather than failing.
        assertNull(call("saveImageToGallery", "filePath" to "/nope.png", "fileName" to "x.png"))
    }

    @Test
    fun savesImageToGalleryUnderCleanedPngName() {
        val uri = call("saveImageToGallery", "filePath" to image, "fileName" to " My card!") as String
        // " My card!" comes out as "My_card.png": trimmed, space to underscore, "!" dropped, .png
        // added; "Card.PNG" is kept as is.
        call("saveImageToGallery", "filePath" to image, "fileName" to "Card.PNG")
        val inserts = shadowOf(activity.contentResolver).insertStatements
        // The returned URI is the insert URI plus one more segment, so dropping its last segment
        // gives the collection inserted into.
        assertEquals(uri.substringBeforeLast('/'), inserts[0].uri.toString())
        assertEquals(listOf("My_card.png", "Card.PNG"), inserts.map { it.contentValues.get("_display_name") })
    }
}
