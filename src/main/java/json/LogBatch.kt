/*
 * Events to upload; each map becomes one JSON object in the logRequest array.
 */
package json

class LogBatch(@JvmField val logs: List<Map<String, Any?>>)
