/*
 * Turns a coroutine Deferred into a ListenableFuture through CallbackToFutureAdapter and
 * CallbackAdapter kind 15. CallbackAdapterTest shows that value, failure and cancel carry over.
 */
package coroutines

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.bridge.CallbackAdapter
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Deferred

typealias DeferredJob = Deferred<Any?>

fun DeferredJob.asListenableFuture(): ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture(CallbackAdapter(this, 15))
