/*
 * Wraps an InputContentInfo, passing its permission request and getters straight through; unwrap
 * gives back the wrapped object itself, and getLinkUri may be null.
 */
package common

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

class ContentInfoImpl(private val info: InputContentInfo) {
    fun requestPermission() = info.requestPermission()
    fun unwrap(): Any = info
    fun getDescription(): ClipDescription = info.description
    fun getContentUri(): Uri = info.contentUri
    fun getLinkUri(): Uri? = info.linkUri
}
