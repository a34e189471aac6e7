/*
 * Sends a LogBatch over HTTP and answers an HttpResponse: send passes itself to CallbackAdapter
 * kind 7, and the default JSON_ENCODER turns the batch into the body. TransportConfigTest shows a
 * gzipped JSON body with the key in X-Goog-Api-Key. It also shows 400 on an encoding failure and
 * 500 on a refused connection.
 */
package app.bridge

import com.google.firebase.encoders.DataEncoder
import com.google.firebase.encoders.EncodingException
import common.TransportRequest
import json.LogBatch
import org.json.JSONArray
import org.json.JSONObject
import java.io.Writer
import java.net.URL

class TransportConfig(@JvmField val readTimeout: Int = 40000, @JvmField val encoder: DataEncoder = JSON_ENCODER) {

    fun send(request: TransportRequest): HttpResponse = CallbackAdapter(this, 7).sendRequest(request)

    companion object {
        /** Writes a LogBatch as JSON; anything else, or a number JSON can't hold, throws EncodingException. */
        @JvmField
        val JSON_ENCODER = object : DataEncoder {
            override fun encode(o: Any, writer: Writer) {
                // Building the whole string first means a failed encoding throws before anything
                // is written.
                writer.write(encode(o))
                writer.flush()
            }

            override fun encode(o: Any): String {
                val batch = o as? LogBatch ?: throw EncodingException("Couldn't find encoder for type " + o.javaClass.name)
                // JSONObject.toString() answers null when a value, such as NaN, has no JSON form.
                return JSONObject().put("logRequest", JSONArray(batch.logs)).toString() ?: throw EncodingException("Couldn't encode " + batch.logs)
            }
        }
    }
}

/**
 * Per TransportConfigTest, the wait is 0 unless a 200 carried one, and redirectUrl is set only for
 * a redirect.
 */
data class HttpResponse(@JvmField val code: Int, @JvmField val redirectUrl: URL?, @JvmField val nextRequestWaitMillis: Long)
