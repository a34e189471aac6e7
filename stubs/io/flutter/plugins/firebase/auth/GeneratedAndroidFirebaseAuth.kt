// Stand-in for the auth plugin's generated channel API: each handler calls its api with the message's
// arguments and replies with the result wrapped in a list.
package io.flutter.plugins.firebase.auth

import reply.ReplyWrapper

class GeneratedAndroidFirebaseAuth {
    fun interface GenerateInterfaces {
        fun generate(args: List<Any?>): Any?

        companion object {
            fun handleMessage(api: GenerateInterfaces, message: Any?, reply: ReplyWrapper) {
                // Api exceptions escape these stub handlers, whereas Pigeon-generated ones reply
                // with a wrapped error.
                reply.reply(listOf(api.generate(message as List<Any?>)))
            }
        }
    }

    fun interface MultiFactoResolverHostApi {
        fun resolveSignIn(args: List<Any?>): Any?

        companion object {
            fun handleMessage(api: MultiFactoResolverHostApi, message: Any?, reply: ReplyWrapper) {
                reply.reply(listOf(api.resolveSignIn(message as List<Any?>)))
            }
        }
    }
}
