package context

/** A transport context: the backend that its events are sent to. */
data class TransportTarget(@JvmField val backendName: String)
