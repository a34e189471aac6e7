/*
 * Turns the database into TransportTargets. The subquery keeps only contexts that some event
 * references. Each row's backend name becomes one target until the cursor runs out, and
 * tryWithCursor then closes the cursor.
 */
package store

import android.database.sqlite.SQLiteDatabase
import context.TransportTarget

/** Reads transport contexts; [kind] 0 gives the active ones, those that have events. */
class ContextQuery(@JvmField val kind: Int) : (SQLiteDatabase) -> List<TransportTarget> {
    override fun invoke(db: SQLiteDatabase): List<TransportTarget> =
        EventStore.tryWithCursor(db.rawQuery("SELECT backend_name FROM transport_contexts WHERE _id IN (SELECT context_id FROM events)", null)) { c ->
            generateSequence { if (c.moveToNext()) TransportTarget(c.getString(0)) else null }.toList()
        }
}
