/*
 * Keeps events and dropped-event counters in SQLite, opening the file lazily on first use.
 * loadMetrics and cleanUp pass the store to CallbackAdapter kinds 0 and 1, while
 * recordDroppedEvents and inTransaction use the database directly. Clock and Config come in
 * through the constructor.
 */
package store

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.bridge.CallbackAdapter
import metrics.DropReason
import metrics.MetricsReport

/** The events waiting for upload and the dropped-event counters, in SQLite. */
class EventStore(
    context: Context,
    @JvmField val clock: Clock = Clock { System.currentTimeMillis() },
    @JvmField val config: Config = Config(7L * 24 * 60 * 60 * 1000)
) {
    fun interface Clock {
        fun getTime(): Long
    }

    // eventCleanUpAge is in milliseconds, like timestamp_ms; the default is 604 800 000, one week.
    // With now at 1 000 000 and age 400 000, events before 600 000 go.
    class Config(@JvmField val eventCleanUpAge: Long)

    private val db by lazy {
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("events.db").apply { parentFile!!.mkdirs() }, null).apply {
            // user_version 0 means a new file: the tables are made, the single state row is seeded
            // with now, and version 1 stops this from running again. Since the open is lazy, the
            // first report's window starts at first use.
            if (version == 0) {
                SCHEMA.forEach(::execSQL)
                execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.getTime()))
                version = 1
            }
        }
    }

    fun database(): SQLiteDatabase = db

    fun loadMetrics() = CallbackAdapter(this, 0).execute() as MetricsReport

    /** Deletes the events older than the config's clean-up age and answers how many. */
    fun cleanUp() = CallbackAdapter(this, 1).execute() as Int

    fun recordDroppedEvents(count: Int, reason: DropReason, logSource: String) {
        // Upsert on the (log_source, reason) key: a second call adds to the count, so 2 then 1
        // stores 3.
        db.execSQL(
            "INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT (log_source, reason) " +
                "DO UPDATE SET events_dropped_count = events_dropped_count + excluded.events_dropped_count",
            arrayOf<Any>(logSource, reason.name, count)
        )
    }

    fun <T> inTransaction(fn: (SQLiteDatabase) -> T): T {
        // An exception from fn skips setTransactionSuccessful, so endTransaction rolls back;
        // otherwise fn's result is returned after the commit.
        db.beginTransaction()
        try {
            return fn(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        fun <T> tryWithCursor(cursor: Cursor, fn: (Cursor) -> T): T = cursor.use(fn)

        private val SCHEMA = listOf(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL UNIQUE)",
            "CREATE TABLE events (context_id INTEGER NOT NULL REFERENCES transport_contexts (_id), transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)",
            "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason TEXT NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))",
            "CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)"
        )
    }
}
