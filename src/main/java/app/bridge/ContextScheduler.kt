/*
 * Schedules upload alarms per transport context. ContextScheduler passes itself, with its store
 * and AlarmScheduler, to CallbackAdapter kind 3. AlarmScheduler turns one target and attempt
 * number into a delayed broadcast to this package. EventStoreTest shows that only contexts with
 * events get alarms, and that a rerun keeps them.
 */
package app.bridge

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import context.TransportTarget
import store.EventStore

class ContextScheduler(@JvmField val eventStore: EventStore, @JvmField val scheduler: AlarmScheduler) {
    fun scheduleActiveContexts() {
        CallbackAdapter(this, 3).execute()
    }
}

/** Sets one alarm per transport context that wakes the app to upload that context's events. */
class AlarmScheduler(private val context: Context) {
    fun schedule(target: TransportTarget, attempt: Int, force: Boolean) {
        // The backend name goes in the data Uri because Intent.filterEquals compares data but not
        // extras. So each backend gets its own PendingIntent, while a new attempt number alone
        // does not make a new one.
        val intent = Intent("app.bridge.UPLOAD").setPackage(context.packageName)
            .setData(Uri.fromParts("transport", target.backendName, null)).putExtra("attempt", attempt)
        // Without force, an alarm already set for this context is kept.
        if (!force && PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null) return
        val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The delay is 30 000 ms times attempt, so attempt 0 is due at once and attempt 2 after a
        // minute.
        context.getSystemService(AlarmManager::class.java)!!.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 30_000L * attempt, pending)
    }
}
