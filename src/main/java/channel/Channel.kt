/*
 * Call and message types: a ChannelCall's method and named arguments go to a CallHandler, which
 * answers through ChannelResult.
 */
package channel

class ChannelCall(@JvmField val method: String, private val arguments: Map<String, Any?>) {
    /**
     * Unchecked cast: a missing key gives null, and a wrong T fails only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

interface ChannelResult {
    fun success(result: Any?)
    fun notImplemented()
}

fun interface CallHandler {
    fun onMethodCall(call: ChannelCall, result: ChannelResult)
}

fun interface MessageReply<T> {
    fun reply(reply: T?)
}

fun interface MessageHandler<T> {
    fun onMessage(message: T, reply: MessageReply<T>)
}

fun interface ProgressSink {
    fun send(event: Any?)
}
