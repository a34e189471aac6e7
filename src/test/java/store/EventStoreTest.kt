/*
 * Checks EventStore with a fake clock starting at 1 000 000 and a clean-up age of 400 000 ms.
 * Deleted old events count as dropped until a metrics upload, and each active context gets one
 * alarm that a second scheduling keeps.
 */
package store

import android.app.AlarmManager
import app.bridge.AlarmScheduler
import app.bridge.ContextScheduler
import app.bridge.MetricsUploader
import metrics.DropReason
import metrics.LogSourceMetrics
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private var now = 1_000_000L
    private val store = EventStore(app, { now }, EventStore.Config(400_000))

    private fun event(backend: String, source: String, time: Long) = store.database().run {
        // OR IGNORE with the UNIQUE backend_name keeps one context per backend; the event then
        // takes that row's _id.
        execSQL("INSERT OR IGNORE INTO transport_contexts (backend_name) VALUES (?)", arrayOf(backend))
        execSQL("INSERT INTO events SELECT _id, ?, ? FROM transport_contexts WHERE backend_name = ?", arrayOf<Any>(source, time, backend))
    }

    @Test
    fun oldEventsAreDroppedAndReportedUntilMetricsUpload() {
        event("a", "log1", 100)
        event("b", "log1", 200)
        event("b", "log2", 700_000)
        // The cut-off is 1 000 000 − 400 000 = 600 000: events at 100 and 200 go, and the one at
        // 700 000 stays.
        assertEquals(2, store.cleanUp())
        event("a", "log1", 300)
        assertEquals(1, store.cleanUp())
        now = 1_500_000
        val report = store.loadMetrics()
        assertEquals(1_000_000L..1_500_000L, report.timeWindow)
        // All three deleted events were log1, so log1 has 3 MESSAGE_TOO_OLD, and log2, never
        // dropped, has no entry.
        assertEquals(listOf(LogSourceMetrics("log1", mapOf(DropReason.MESSAGE_TOO_OLD to 3L))), report.logSourceMetrics)
        MetricsUploader(store).onMetricsUploaded()
        now = 1_600_000
        // After the upload the counts are gone, and the window starts at the upload time 1 500
        // 000.
        assertEquals(emptyList<Any?>(), store.loadMetrics().logSourceMetrics)
        assertEquals(1_500_000L..1_600_000L, store.loadMetrics().timeWindow)
    }

    @Test
    fun eachActiveContextGetsOneAlarmThatIsKept() {
        event("a", "log1", 100)
        event("b", "log1", 100)
        // A context with no events, which must get no alarm.
        store.database().execSQL("INSERT INTO transport_contexts (backend_name) VALUES ('idle')")
        val scheduler = ContextScheduler(store, AlarmScheduler(app))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        scheduler.scheduleActiveContexts()
        val first = alarms.scheduledAlarms.map { it.triggerAtMs }
        assertEquals(2, first.size)
        // A minute on, the trigger times are unchanged, so the first alarms were kept rather than
        // set again from the new now.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        scheduler.scheduleActiveContexts()
        assertEquals(first, alarms.scheduledAlarms.map { it.triggerAtMs })
    }
}
