/*
 * Builds the payload through android.view.ContentInfo.Builder. The setters go straight to the
 * platform builder, and build converts its ContentInfo into the ContentInfoCompat the rest of the
 * code works with.
 */
package compat

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import androidx.annotation.RequiresApi
import androidx.core.view.ContentInfoCompat
import content.ContentPayloadBuilder

/** Builds the payload through the platform's ContentInfo, from API 31 on. */
@RequiresApi(31)
class PlatformContentPayloadBuilder(clip: ClipData, source: Int) : ContentPayloadBuilder {
    /**
     * Clip and source are fixed here; only the link and extras can change afterwards.
     */
    private val builder = ContentInfo.Builder(clip, source)

    override fun setLinkUri(uri: Uri?) {
        builder.setLinkUri(uri)
    }

    override fun setExtras(extras: Bundle?) {
        builder.setExtras(extras)
    }

    override fun build(): ContentInfoCompat = ContentInfoCompat.toContentInfoCompat(builder.build())
}
