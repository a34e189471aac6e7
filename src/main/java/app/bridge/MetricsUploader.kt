/*
 * Passes itself, holding metricsStore, to CallbackAdapter kind 2 after an upload.
 */
package app.bridge

import store.EventStore

class MetricsUploader(@JvmField val metricsStore: EventStore) {
    /** Called once a metrics report has been uploaded: its counters start again from now. */
    fun onMetricsUploaded() {
        CallbackAdapter(this, 2).execute()
    }
}
