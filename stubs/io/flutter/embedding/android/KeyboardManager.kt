// Stand-in for the Flutter engine's keyboard manager: only the callback a key responder answers through.
package io.flutter.embedding.android

class KeyboardManager {
    interface Responder {
        fun interface OnKeyEventHandledCallback {
            fun onKeyEventHandled(canHandleEvent: Boolean)
        }
    }
}
