package com.mirkosoft.YouCinema

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.core.content.FileProvider
import channel.ChannelCall
import channel.ChannelResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    init {
        // FileProvider caches the roots of the first test's data folder; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
    private val answers = mutableListOf<Any?>()
    private val result = object : ChannelResult {
        override fun success(result: Any?) { answers += result }
        override fun notImplemented() { answers += "notImplemented" }
    }

    private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        activity.channelHandler.onMethodCall(ChannelCall(method, mapOf(*args)), result)
        return answers.single()
    }

    private fun image() = File(activity.filesDir, "card.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }.path

    private fun installSharer(pkg: String) {
        val component = ComponentName(pkg, "$pkg.Share")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND, "image/png").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("vibrate"))
    }

    @Test
    fun sharesFileThroughProviderWithFirstApp() {
        installSharer("com.whatsapp")
        assertEquals(true, call("shareImageToWhatsApp", "filePath" to image(), "text" to "hi"))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("content://com.mirkosoft.YouCinema.fileprovider/files/card.png", sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun sharingTriesSecondAppWhenFirstFails() {
        installSharer("com.whatsapp.w4b")
        assertEquals(true, call("shareImageToWhatsApp", "filePath" to image(), "text" to null))
        assertEquals("com.whatsapp.w4b", shadowOf(activity).nextStartedActivity.`package`)
    }

    @Test
    fun sharingWithNoAppAnswersFalse() {
        assertEquals(false, call("shareImageToWhatsApp", "filePath" to image()))
    }

    @Test
    fun sharingMissingFileAnswersFalseWithoutSharing() {
        installSharer("com.whatsapp")
        assertEquals(false, call("shareImageToWhatsApp", "filePath" to "/nope.png"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    private fun savedName(fileName: String): Any? {
        val uri = call("saveImageToGallery", "filePath" to image(), "fileName" to fileName) as String
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(uri.substringBeforeLast('/'), insert.uri.toString())
        return insert.contentValues.get("_display_name")
    }

    @Test
    fun savesImageToGalleryUnderCleanedPngName() {
        assertEquals("My_card.png", savedName(" My card!"))
    }

    @Test
    fun savingKeepsUpperCasePngExtension() {
        assertEquals("Card.PNG", savedName("Card.PNG"))
    }

    @Test
    fun savingMissingFileAnswersNull() {
        assertNull(call("saveImageToGallery", "filePath" to "/nope.png", "fileName" to "x.png"))
    }
}
