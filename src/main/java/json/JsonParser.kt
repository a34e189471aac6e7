package json

import org.json.JSONObject
import java.io.Reader

object JsonParser {
    /** The backend's answer to an upload: how long to wait before the next one. */
    class LogResponse(@JvmField val nextRequestWaitMillis: Long)

    fun parse(reader: Reader) = LogResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
}
