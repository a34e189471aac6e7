// Stand-in for the Flutter engine's key event channel: only the handler of the framework's response.
package io.flutter.embedding.engine.systemchannels

class KeyEventChannel {
    fun interface EventResponseHandler {
        fun onFrameworkResponse(handled: Boolean)
    }
}
