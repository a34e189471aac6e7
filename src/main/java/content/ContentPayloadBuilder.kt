/*
 * One builder interface for content payloads. ContentPayloadBuilderImpl builds through
 * ContentInfoCompat.Builder, beside the platform-based builder, and ViewHelper offers a finished
 * payload to a view. On the impl, clip must be set before build; source defaults to 0, and link
 * and extras default to null.
 */
package content

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat

interface ContentPayloadBuilder {
    fun setLinkUri(uri: Uri?)
    fun setExtras(extras: Bundle?)
    fun build(): ContentInfoCompat
}

class ContentPayloadBuilderImpl : ContentPayloadBuilder {
    /**
     * Reading it while unset, as build does, throws UninitializedPropertyAccessException.
     */
    lateinit var clip: ClipData
    var source = 0
    private var linkUri: Uri? = null
    private var extras: Bundle? = null

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    override fun build(): ContentInfoCompat = ContentInfoCompat.Builder(clip, source).setLinkUri(linkUri).setExtras(extras).build()
}

object ViewHelper {
    /** Answers the part of [payload] that [view] did not take, or null when it took all of it. */
    fun performReceiveContent(view: View, payload: ContentInfoCompat): ContentInfoCompat? = ViewCompat.performReceiveContent(view, payload)
}
