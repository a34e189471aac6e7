package channel

/** A method call delivered over a platform channel, with its named arguments. */
class ChannelCall(@JvmField val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

/** Answers a ChannelCall once. */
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

/** Receives the events of a stream, such as progress updates. */
fun interface ProgressSink {
    fun send(event: Any?)
}
