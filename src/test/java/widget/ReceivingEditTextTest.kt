/*
 * Commits an InputContentInfo through the view's input connection and captures what its
 * receive-content listener gets. It checks the clip URI, the input-method source, and the extras
 * with and without the read-permission flag.
 */
package widget

import android.content.ClipDescription
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import androidx.core.view.ContentInfoCompat
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReceivingEditTextTest {
    private val view = ReceivingEditText(RuntimeEnvironment.getApplication())
    private val info = InputContentInfo(Uri.parse("content://images/1"), ClipDescription("card", arrayOf("image/png")))
    /**
     * Extras key where the core library puts the InputContentInfo when read permission is granted.
     */
    private val key = "androidx.core.view.extra.INPUT_CONTENT_INFO"

    private fun commit(flags: Int): ContentInfo {
        var received: ContentInfo? = null
        // Returning null tells the view the listener took all of the content.
        view.setOnReceiveContentListener(arrayOf("image/*")) { _, payload -> received = payload; null }
        assertTrue(view.onCreateInputConnection(EditorInfo())!!.commitContent(info, flags, Bundle().apply { putString("k", "v") }))
        return received!!
    }

    @Test
    fun committedContentReachesTheView() {
        val payload = commit(0)
        assertEquals(info.contentUri, payload.clip.getItemAt(0).uri)
        assertEquals(ContentInfoCompat.SOURCE_INPUT_METHOD, payload.source)
        // Without the flag, the InputContentInfo is not put in the extras.
        assertNull(payload.extras!!.getParcelable(key, InputContentInfo::class.java))
    }

    @Test
    fun permissionFlagPutsTheContentInfoInExtras() {
        val extras = commit(InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION).extras!!
        // The caller's own extras are kept alongside it.
        assertEquals("v", extras.getString("k"))
        assertEquals(info.contentUri, extras.getParcelable(key, InputContentInfo::class.java)!!.contentUri)
    }
}
