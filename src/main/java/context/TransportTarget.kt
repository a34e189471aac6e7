/*
 * Names a transport context by backend; as a data class, equal names compare equal.
 */
package context

data class TransportTarget(@JvmField val backendName: String)
