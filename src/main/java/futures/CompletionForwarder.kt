/*
 * Settles a CallbackToFutureAdapter completer from how a Deferred ended; being a (Throwable?) ->
 * Unit, it fits invokeOnCompletion.
 */
package futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi

/** Completes [completer] as [deferred] completed: with its value, its exception, or as cancelled. */
class CompletionForwarder(
    @JvmField val kind: Int,
    private val completer: CallbackToFutureAdapter.Completer<Any?>,
    private val deferred: Deferred<Any?>
) : (Throwable?) -> Unit {
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun invoke(cause: Throwable?) {
        when (cause) {
            // A null cause means normal completion, so getCompleted returns the value.
            // Cancellation is matched before the general branch, so it cancels the future rather
            // than failing it.
            null -> completer.set(deferred.getCompleted())
            is CancellationException -> completer.setCancelled()
            else -> completer.setException(cause)
        }
    }
}
