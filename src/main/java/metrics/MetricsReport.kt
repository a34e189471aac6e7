/*
 * Report types; LogSourceMetrics maps each drop reason to its count for one log source.
 */
package metrics

/** Dropped-event counts per log source over [timeWindow], from the last metrics upload to now. */
data class MetricsReport(val timeWindow: LongRange?, val logSourceMetrics: List<Any?>, val globalMetrics: Any?, val appNamespace: String)

data class LogSourceMetrics(val logSource: String, val dropped: Map<DropReason, Long>)
