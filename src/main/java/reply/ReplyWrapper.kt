/*
 * Adapts a plain function to MessageReply, passing each reply to it unchanged.
 */
package reply

import channel.MessageReply

class ReplyWrapper(private val sink: (Any?) -> Unit) : MessageReply<Any?> {
    override fun reply(reply: Any?) = sink(reply)
}
