package reply

import channel.MessageReply

/** The reply handed to the auth plugin's message handlers: passes the reply on to [sink]. */
class ReplyWrapper(private val sink: (Any?) -> Unit) : MessageReply<Any?> {
    override fun reply(reply: Any?) = sink(reply)
}
