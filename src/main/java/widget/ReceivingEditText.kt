package widget

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputContentInfo
import android.widget.EditText
import app.bridge.CallbackAdapter
import common.ContentInfoImpl
import input.ContentInfoWrapper

class ReceivingEditText(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // With no base connection there is nothing to wrap, so null is returned and no MIME types
        // are set.
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        outAttrs.contentMimeTypes = arrayOf("image/*")
        return object : InputConnectionWrapper(connection, false) {
            override fun commitContent(inputContentInfo: InputContentInfo, flags: Int, opts: Bundle?) =
                CallbackAdapter(this@ReceivingEditText, 10).commitContent(ContentInfoWrapper(ContentInfoImpl(inputContentInfo)), flags, opts)
        }
    }
}
