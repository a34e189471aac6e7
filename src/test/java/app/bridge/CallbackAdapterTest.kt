/*
 * Exercises CallbackAdapter by kind number: each test wraps a target and calls the method that
 * kind serves. The kinds covered are instance creation, view matching, handing providers and
 * progress on, routing auth messages, turning a Deferred into a future, and continuing a
 * transaction task.
 */
package app.bridge

import android.widget.ImageView
import android.widget.TextView
import channel.ProgressSink
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.firebase.firestore.auth.FirebaseAppCheckTokenProvider
import com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider
import com.google.firebase.firestore.core.Transaction
import coroutines.asListenableFuture
import io.flutter.embedding.android.KeyboardManager
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reply.ReplyWrapper
import java.io.IOException
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class CallbackAdapterTest {
    class Boom {
        /**
         * Its constructor always throws, so kind 4 must fail. Kind 5 still returns an instance,
         * and so cannot have run this init.
         */
        init { throw IllegalStateException("boom") }
    }

    @Test
    fun createsThroughConstructorOrAllocator() {
        assertEquals(ArrayList<Any>(), CallbackAdapter(ArrayList::class.java.getConstructor(), 4).create())
        // Kind 4 wraps the constructor's exception in a RuntimeException whose message names the
        // constructor, such as CallbackAdapterTest$Boom().
        val failed = assertThrows(RuntimeException::class.java) { CallbackAdapter(Boom::class.java.getConstructor(), 4).create() }
        assertTrue(failed.cause is IllegalStateException && failed.message!!.contains("CallbackAdapterTest\$Boom()"))
        assertTrue(CallbackAdapter(Boom::class.java, 5).create() is Boom)
        // Runnable is an interface, so kind 5 fails with a message starting "Unable to create
        // instance of".
        val abstract = assertThrows(RuntimeException::class.java) { CallbackAdapter(Runnable::class.java, 5).create() }
        assertTrue(abstract.message!!.startsWith("Unable to create instance of"))
    }

    @Test
    fun matchesViewsOfAnyGivenClass() {
        val view = TextView(RuntimeEnvironment.getApplication())
        // Kind 6 matches a view that is an instance of any listed class; an empty array matches
        // nothing.
        assertTrue(CallbackAdapter(arrayOf(ImageView::class.java, TextView::class.java), 6).matches(view))
        assertFalse(CallbackAdapter(emptyArray<Class<*>>(), 6).matches(view))
    }

    @Test
    fun handsAvailableProvidersOn() {
        val appCheck = FirebaseAppCheckTokenProvider()
        // Kind 8 stores what the given lambda returns in the provider's appCheck field; kind 9
        // does the same for internalAuth.
        CallbackAdapter(appCheck, 8).handle { "token" }
        assertEquals("token", appCheck.appCheck)
        val auth = FirebaseAuthCredentialsProvider()
        CallbackAdapter(auth, 9).handle { "user" }
        assertEquals("user", auth.internalAuth)
    }

    @Test
    fun passesProgressAndKeyResponsesOn() {
        val progress = LoadBundleTaskProgress()
        var sent: Any? = null
        // Kind 11 sends the same progress object to the sink, and kind 12 passes the handled flag
        // on to the keyboard callback.
        CallbackAdapter(ProgressSink { sent = it }, 11).onProgress(progress)
        assertSame(progress, sent)
        CallbackAdapter(KeyboardManager.Responder.OnKeyEventHandledCallback { sent = it }, 12).onFrameworkResponse(false)
        assertEquals(false, sent)
    }

    @Test
    fun routesAuthMessagesToTheirApi() {
        var reply: Any? = null
        // Kind 14 replies with a one-item list of the API's result for the message, so two
        // arguments give [2]. Kind 13 replies ["id"] from the first argument.
        CallbackAdapter(GeneratedAndroidFirebaseAuth.GenerateInterfaces { it.size }, 14).onMessage(listOf(1, 2), ReplyWrapper { reply = it })
        assertEquals(listOf(2), reply)
        CallbackAdapter(GeneratedAndroidFirebaseAuth.MultiFactoResolverHostApi { it[0] }, 13).onMessage(listOf("id"), ReplyWrapper { reply = it })
        assertEquals(listOf("id"), reply)
    }

    @Test
    fun deferredJobCompletesItsFuture() {
        // The deferreds are completed before conversion, so get() returns at once; a failure comes
        // out as ExecutionException wrapping the IOException.
        assertEquals(5, CompletableDeferred<Any?>(5).asListenableFuture().get())
        val failed = CompletableDeferred<Any?>().apply { completeExceptionally(IOException()) }.asListenableFuture()
        assertTrue(assertThrows(ExecutionException::class.java) { failed.get() }.cause is IOException)
        assertTrue(CompletableDeferred<Any?>().apply { cancel() }.asListenableFuture().isCancelled)
    }

    @Test
    fun transactionContinuationAnswersResultOrFails() {
        // Kind 17 returns a successful task's result and turns a failed one into
        // FirebaseFirestoreException.
        assertEquals("doc", CallbackAdapter(Transaction(), 17).then(Tasks.forResult<Any?>("doc")))
        assertThrows(FirebaseFirestoreException::class.java) { CallbackAdapter(Transaction(), 17).then(Tasks.forException<Any?>(IOException())) }
    }
}
