/*
 * Collects report fields, which CursorMetricsReader fills; build wraps their current values in a
 * MetricsReport that shares the same list.
 */
package builders

import metrics.MetricsReport

class MetricsReportBuilder {
    var timeWindow: LongRange? = null
    var logSourceMetrics: MutableList<Any?> = ArrayList()
    var globalMetrics: Any? = null
    var appNamespace = ""

    fun build() = MetricsReport(timeWindow, logSourceMetrics, globalMetrics, appNamespace)
}
