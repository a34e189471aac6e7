/*
 * Reads a whole JSON reply; optLong yields 0 for a missing nextRequestWaitMillis and parses a
 * string such as "5000".
 */
package json

import org.json.JSONObject
import java.io.Reader

object JsonParser {
    class LogResponse(@JvmField val nextRequestWaitMillis: Long)

    fun parse(reader: Reader) = LogResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
}
