/*
 * Turns dropped-event rows into a MetricsReport. Counts are grouped per log source in the shared
 * map, and each source becomes one LogSourceMetrics. The window runs from the stored last upload
 * time to the store clock's now.
 */
package store

import android.database.Cursor
import builders.MetricsReportBuilder
import metrics.DropReason
import metrics.LogSourceMetrics
import metrics.MetricsReport

/**
 * Reads (log_source, reason, events_dropped_count) rows into [builder]'s report, collecting the counts per
 * log source in [droppedBySource]; [kind] 2 is the dropped-event report.
 */
class CursorMetricsReader(
    private val store: EventStore,
    private val droppedBySource: MutableMap<Any?, Any?>,
    private val builder: MetricsReportBuilder,
    @JvmField val kind: Int
) : (Cursor) -> MetricsReport {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(cursor: Cursor): MetricsReport {
        while (cursor.moveToNext()) {
            val counts = droppedBySource.getOrPut(cursor.getString(0)) { HashMap<DropReason, Long>() } as MutableMap<DropReason, Long>
            // An unknown reason text makes valueOf throw IllegalArgumentException; the table's key
            // keeps one row per source and reason.
            counts[DropReason.valueOf(cursor.getString(1))] = cursor.getLong(2)
        }
        // The whole map is read, so entries it held before this call are reported too.
        for ((source, counts) in droppedBySource) {
            builder.logSourceMetrics.add(LogSourceMetrics(source as String, counts as Map<DropReason, Long>))
        }
        val lastUpload = EventStore.tryWithCursor(store.database().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null)) {
            // global_log_event_state has one row, seeded when the database is created.
            it.moveToFirst()
            it.getLong(0)
        }
        builder.timeWindow = lastUpload..store.clock.getTime()
        return builder.build()
    }
}
