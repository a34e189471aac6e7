package json

/** The log events uploaded in one request, each a map of JSON values. */
class LogBatch(@JvmField val logs: List<Map<String, Any?>>)
