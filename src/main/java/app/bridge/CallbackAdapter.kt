/*
 * Adapts one object, held in target, to a set of callback interfaces, so that a single class can
 * be passed wherever a small listener, factory, handler or resolver is expected. Where one
 * interface method serves several roles, kind picks the branch. Most methods cast target to the
 * type they need and forward to it, so a wrong pairing of target and kind fails with a
 * ClassCastException when the method is called. The larger bodies do real work: execute runs
 * event-store maintenance inside database transactions, and sendRequest posts a gzip-compressed
 * JSON body and reduces the reply to an HttpResponse. In the same way, commitContent turns
 * input-method content into a receive-content payload, and onMethodCall serves two
 * platform-channel methods for sharing and saving images. No state is kept between calls beyond
 * the two constructor values.
 */
package app.bridge

import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.util.Log
import android.view.View

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.content.FileProvider
import androidx.core.view.ContentInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat

import builders.MetricsReportBuilder

import channel.CallHandler
import channel.ChannelCall
import channel.ChannelResult
import channel.MessageHandler
import channel.MessageReply
import channel.ProgressSink

import common.TransportRequest

import compat.PlatformContentPayloadBuilder

import construct.InstanceAllocator
import construct.InstanceFactory

import content.ContentPayloadBuilder
import content.ContentPayloadBuilderImpl
import content.ViewHelper

import coroutines.DeferredJob

import futures.CompletionForwarder

import input.ContentInfoWrapper

import json.JsonParser

import logging.LogUtil

import metrics.DropReason

import reflection.ReflectionUtils

import reply.ReplyWrapper

import store.ContextQuery
import store.CursorMetricsReader
import store.EventStore

import sync.GuardedSection

import views.ViewMatcher

import widget.ReceivingEditText

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.encoders.EncodingException
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTaskProgress
import com.google.firebase.firestore.OnProgressListener
import com.google.firebase.firestore.auth.FirebaseAppCheckTokenProvider
import com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.mirkosoft.YouCinema.MainActivity

import io.flutter.embedding.android.KeyboardManager
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Several small callbacks merged into one class; [kind] selects the behaviour where an
 * interface is served by more than one of them, [target] is the object it works on.
 */
class CallbackAdapter(@JvmField val target: Any?, @JvmField val kind: Int) :
    GuardedSection<Any?>,
    InstanceFactory<Any>,
    CallHandler,
    Deferred.DeferredHandler<Any?>,
    Continuation<Any?, Any?>,
    ViewMatcher,
    KeyEventChannel.EventResponseHandler,
    MessageHandler<Any?>,
    OnProgressListener<LoadBundleTaskProgress>,
    CallbackToFutureAdapter.Resolver<Any?> {

    /**
     * Returns true for the first class in the target array that accepts the view as an instance,
     * so with an array of EditText and TextView classes an EditText matches on the first entry; an
     * empty array yields false.
     */
    override fun matches(view: View): Boolean {
        @Suppress("UNCHECKED_CAST")
        val types = target as Array<Class<*>>
        for (i in types.indices) {
            if (types[i].isInstance(view)) {
                return true
            }
        }
        return false
    }

    /**
     * Kind 4 treats target as a Constructor and calls it with no arguments; every other kind
     * treats target as a Class and hands it to InstanceAllocator. Each failure is rethrown as an
     * unchecked RuntimeException that names the constructor or type.
     */
    override fun create(): Any {
        when (kind) {
            4 -> {
                val cons = target as Constructor<*>
                return try {
                    cons.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke constructor '" + ReflectionUtils.describe(cons) + "' with no args", e)
                } catch (e: InvocationTargetException) {
                    // The cause is passed on rather than the InvocationTargetException itself, so
                    // the caller sees the exception the constructor threw.
                    throw RuntimeException("Failed to invoke constructor '" + ReflectionUtils.describe(cons) + "' with no args", e.cause)
                } catch (e: IllegalAccessException) {
                    throw RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e)
                }
            }
        }
        // Reached for every kind other than 4, since that branch always returns or throws.
        val rawType = target as Class<*>
        return try {
            InstanceAllocator.INSTANCE.allocate(rawType)
        } catch (e: Exception) {
            throw RuntimeException(
                "Unable to create instance of " +
                    rawType +
                    ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                e
            )
        }
    }

    /**
     * Posts request.body to request.url, encoded by the encoder of the TransportConfig target and
     * gzip-compressed. It reduces the reply to a status, an optional redirect URL and a wait time
     * in milliseconds. Connection and encoding failures while sending become 500 or 400 responses
     * instead of exceptions, while an IOException raised when reading the status or body still
     * propagates.
     */
    @Throws(IOException::class)
    fun sendRequest(request: TransportRequest): HttpResponse {
        val config = target as TransportConfig
        val url = request.url
        LogUtil.tag("CctTransportBackend").let { if (Log.isLoggable(it, Log.INFO)) Log.i(it, String.format("Making request to: %s", url)) }
        val conn = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // config.
        conn.connectTimeout = 30000
        conn.readTimeout = config.readTimeout
        conn.doOutput = true
        // Redirects are not followed here; the 301, 302 and 307 branch below hands the Location
        // URL back to the caller instead.
        conn.instanceFollowRedirects = false
        conn.requestMethod = "POST"
        conn.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        conn.setRequestProperty("Content-Encoding", "gzip")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        // The API key header is sent only when the request carries one.
        if (apiKey != null) {
            conn.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // The nested use blocks close the gzip stream before the connection stream, which
            // writes the gzip trailer before the body ends.
            conn.outputStream.use { stream ->
                GZIPOutputStream(stream).use { gzipStream ->
                    config.encoder.encode(request.body, BufferedWriter(OutputStreamWriter(gzipStream)))
                }
            }
        } catch (e: ConnectException) {
            LogUtil.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0L)
        } catch (e: UnknownHostException) {
            LogUtil.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return HttpResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0L)
        } catch (e: EncodingException) {
            LogUtil.error(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return HttpResponse(HttpURLConnection.HTTP_BAD_REQUEST, null, 0L)
        } catch (e: IOException) {
            LogUtil.error(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return HttpResponse(HttpURLConnection.HTTP_BAD_REQUEST, null, 0L)
        }
        // Reading responseCode waits for the server's reply, so it comes only after the body has
        // been written.
        val status = conn.responseCode
        LogUtil.tag("CctTransportBackend").let { if (Log.isLoggable(it, Log.INFO)) Log.i(it, String.format("Status Code: %d", status)) }
        LogUtil.debug("CctTransportBackend", "Content-Type: %s", conn.getHeaderField("Content-Type"))
        LogUtil.debug("CctTransportBackend", "Content-Encoding: %s", conn.getHeaderField("Content-Encoding"))
        // A redirect yields the status together with the Location header as a URL, and a zero
        // wait.
        if (status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM || status == 307) {
            val location = conn.getHeaderField("Location")
            return HttpResponse(status, URL(location), 0L)
        }
        // Any other non-200 status carries neither a URL nor a parsed body value.
        if (status != HttpURLConnection.HTTP_OK) {
            return HttpResponse(status, null, 0L)
        }
        return conn.inputStream.use { inputStream ->
            val isToRead = if ("gzip" == conn.getHeaderField("Content-Encoding")) GZIPInputStream(inputStream) else inputStream
            isToRead.use {
                HttpResponse(status, null, JsonParser.parse(BufferedReader(InputStreamReader(isToRead))).nextRequestWaitMillis)
            }
        }
    }

    /**
     * Each branch is a unit of work run by the caller, with kind choosing it: 0 reads
     * dropped-event counts into a metrics report, 1 purges old events, 2 clears dropped counts
     * after an upload, and any other kind reschedules active contexts. The database branches
     * commit only when setTransactionSuccessful is reached, so an exception inside rolls back
     * every change that branch made.
     */
    override fun execute(): Any? {
        when (kind) {
            0 -> {
                val es = target as EventStore
                val builder = MetricsReportBuilder()
                // The builder starts with an empty source list, no time window, no global metrics
                // and an empty namespace; CursorMetricsReader works on it together with
                // droppedBySource while reading the cursor rows.
                builder.timeWindow = null
                builder.logSourceMetrics = ArrayList<Any?>()
                builder.globalMetrics = null
                builder.appNamespace = ""
                val droppedBySource = HashMap<Any?, Any?>()
                val db = es.database()
                db.beginTransaction()
                try {
                    val query = db.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>())
                    val result = EventStore.tryWithCursor(query, CursorMetricsReader(es, droppedBySource, builder, 2))
                    db.setTransactionSuccessful()
                    return result
                } finally {
                    db.endTransaction()
                }
            }
            1 -> {
                val es = target as EventStore
                // Only events older than the clean-up age are counted and deleted; with a clock of
                // 1,000,000 ms and an age of 200,000 ms, rows with timestamp_ms below 800,000
                // qualify.
                val cutoffTimeMs = es.clock.getTime() - es.config.eventCleanUpAge
                val db = es.database()
                db.beginTransaction()
                try {
                    val args = arrayOf(cutoffTimeMs.toString())
                    val query = db.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name", args)
                    try {
                        // Each transport's count is recorded as MESSAGE_TOO_OLD drops before the
                        // rows are removed, so the loss stays visible in the metrics after the
                        // events themselves are gone.
                        while (query.moveToNext()) {
                            val count = query.getInt(0)
                            val transportName = query.getString(1)
                            es.recordDroppedEvents(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        query.close()
                    }
                    // The same bound argument as the count query is used, so the delete applies
                    // the cutoff that was used for counting.
                    val deleted = db.delete("events", "timestamp_ms < ?", args)
                    db.setTransactionSuccessful()
                    return deleted
                } finally {
                    db.endTransaction()
                }
            }
            2 -> {
                val store = (target as MetricsUploader).metricsStore
                val db = store.database()
                db.beginTransaction()
                try {
                    // Clearing the dropped counts and stamping the upload time share one
                    // transaction, so either both take effect or neither does.
                    db.compileStatement("DELETE FROM log_event_dropped").execute()
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime()).execute()
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                return null
            }
            else -> {
                // Every context returned by the store query is scheduled again with the arguments
                // 1 and false; an empty result schedules nothing.
                val initializer = target as ContextScheduler
                val activeContexts = initializer.eventStore.inTransaction(ContextQuery(0))
                for (context in activeContexts) {
                    initializer.scheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Turns content committed by an input method into a payload for the ReceivingEditText target,
     * and returns true only when ViewHelper.performReceiveContent returns null.
     */
    fun commitContent(inputContentInfo: ContentInfoWrapper, flags: Int, opts: Bundle?): Boolean {
        val view = target as ReceivingEditText
        var extras = opts
        val sdk = Build.VERSION.SDK_INT
        // From API 25 on, when the input method asks for read permission, the permission is
        // requested first and a failure rejects the content. The info object is then stored in a
        // copy of the extras, so the caller's Bundle is left unchanged.
        if (sdk >= Build.VERSION_CODES.N_MR1 && (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfo.impl.requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val parcelable = inputContentInfo.impl.unwrap() as Parcelable
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val impl = inputContentInfo.impl
        val data = ClipData(impl.getDescription(), ClipData.Item(impl.getContentUri()))
        val builder: ContentPayloadBuilder
        // From API 31 the platform builder is used; older versions fill the compat builder's clip
        // and source fields directly. Both mark the input method as the source.
        if (sdk >= Build.VERSION_CODES.S) {
            builder = PlatformContentPayloadBuilder(data, ContentInfoCompat.SOURCE_INPUT_METHOD)
        } else {
            val compatBuilder = ContentPayloadBuilderImpl()
            builder = compatBuilder
            compatBuilder.clip = data
            compatBuilder.source = ContentInfoCompat.SOURCE_INPUT_METHOD
        }
        builder.setLinkUri(impl.getLinkUri())
        builder.setExtras(extras)
        return ViewHelper.performReceiveContent(view, builder.build()) == null
    }

    /**
     * Kind 8 hands the newly available provider to the App Check token provider target; every
     * other kind hands it to the auth credentials provider target.
     */
    override fun handle(provider: Provider<Any?>) {
        when (kind) {
            8 -> FirebaseAppCheckTokenProvider.onProviderAvailable(target as FirebaseAppCheckTokenProvider, provider)
            else -> FirebaseAuthCredentialsProvider.onProviderAvailable(target as FirebaseAuthCredentialsProvider, provider)
        }
    }

    /**
     * Forwards each bundle-load progress update to the ProgressSink target unchanged.
     */
    override fun onProgress(progress: LoadBundleTaskProgress) {
        (target as ProgressSink).send(progress)
    }

    /**
     * Passes the framework's handled flag straight to the target's key-event callback.
     */
    override fun onFrameworkResponse(handled: Boolean) {
        (target as KeyboardManager.Responder.OnKeyEventHandledCallback).onKeyEventHandled(handled)
    }

    /**
     * Kind 14 routes the message to the GenerateInterfaces handler; every other kind routes it to
     * the multi-factor resolver handler. The reply must be a ReplyWrapper, or the cast throws.
     */
    override fun onMessage(message: Any?, reply: MessageReply<Any?>) {
        when (kind) {
            14 -> GeneratedAndroidFirebaseAuth.GenerateInterfaces.handleMessage(
                target as GeneratedAndroidFirebaseAuth.GenerateInterfaces, message, reply as ReplyWrapper
            )
            else -> GeneratedAndroidFirebaseAuth.MultiFactoResolverHostApi.handleMessage(
                target as GeneratedAndroidFirebaseAuth.MultiFactoResolverHostApi, message, reply as ReplyWrapper
            )
        }
    }

    /**
     * The future is completed through a CompletionForwarder registered on the DeferredJob target;
     * the returned string serves only as a label for the future when debugging.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        val deferred = target as DeferredJob
        deferred.invokeOnCompletion(CompletionForwarder(1, completer, deferred))
        return "Deferred.asListenableFuture"
    }

    /**
     * Serves two platform-channel methods and answers notImplemented for any other method name.
     * Both methods answer through result.success, with false or null when the source file is
     * missing or the save fails.
     */
    override fun onMethodCall(call: ChannelCall, result: ChannelResult) {
        val act = target as MainActivity
        val method = call.method
        if (method == "shareImageToWhatsApp") {
            val imagePath = call.argument<String>("filePath") ?: ""
            val text = call.argument<String>("text") ?: ""
            val file = File(imagePath)
            if (file.exists()) {
                val uri = FileProvider.getUriForFile(act, act.packageName + ".fileprovider", file)
                // Short-circuit evaluation means the second package is tried only when sharing to
                // the first returns false.
                val ok = act.shareImage(uri, text, "com.whatsapp") || act.shareImage(uri, text, "com.whatsapp.w4b")
                result.success(ok)
            } else {
                result.success(false)
            }
        } else if (method == "saveImageToGallery") {
            val imagePath = call.argument<String>("filePath") ?: ""
            val fileName = call.argument<String>("fileName") ?: ""
            val srcFile = File(imagePath)
            var saved: String? = null
            if (srcFile.exists()) {
                // Keep only safe file name characters and strip leading/trailing separators.
                val safeName = Regex("[^A-Za-z0-9._-]+").replace(fileName.trim(), "_").trim('_', '.', '-').ifBlank { "youcinema_cine_card.png" }
                // For the name " my card!.png " the cleaning gives my_card_.png, which is kept as
                // it is. The name "poster" becomes poster.png, and a name made only of dots or
                // dashes trims to blank and falls back to the default name.
                val hasPngExtension = safeName.endsWith(".png", true)
                val displayName = if (hasPngExtension) safeName else safeName + ".png"
                val resolver = act.contentResolver
                when {
                    // From API 29 the image goes through MediaStore under a relative Pictures
                    // path. Setting IS_PENDING to 1 hides the entry until the copy is complete and
                    // the flag is cleared to 0.
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q -> {
                        val values = android.content.ContentValues().apply {
                            put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                            put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png")
                            put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/YouCinema")
                            put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
                        }
                        val uri = resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        if (uri != null) {
                            try {
                                val outStream = resolver.openOutputStream(uri)
                                if (outStream != null) {
                                    outStream.use { out ->
                                        srcFile.inputStream().use { inStream -> inStream.copyTo(out) }
                                    }
                                    values.clear()
                                    values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
                                    resolver.update(uri, values, null, null)
                                    saved = uri.toString()
                                }
                            } catch (ignored: Exception) {
                                // A failed copy removes the half-written entry, and saved stays
                                // null.
                                resolver.delete(uri, null, null)
                            }
                        }
                    }
                    else -> {
                        // Before API 29 the file is copied straight into a folder under the public
                        // Pictures directory and then registered with MediaStore by its path; any
                        // exception in these steps answers null.
                        try {
                            val targetDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "YouCinema")
                            if (!targetDir.exists()) targetDir.mkdirs()
                            // uniqueFile picks the target file; copyTo without overwrite throws if
                            // that file already exists, which lands in the catch below.
                            val targetFile = MainActivity.uniqueFile(targetDir, displayName)
                            srcFile.copyTo(targetFile)
                            val values = android.content.ContentValues().apply {
                                put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, targetFile.name)
                                put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png")
                                put(android.provider.MediaStore.MediaColumns.DATA, targetFile.absolutePath)
                            }
                            resolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                            saved = targetFile.absolutePath
                        } catch (ignored: Exception) {
                            saved = null
                        }
                    }
                }
            }
            // The answer is the content URI string on API 29 and later, the absolute file path
            // before that, or null.
            result.success(saved)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Forwards the task to Transaction.then with the Transaction target; a
     * FirebaseFirestoreException from that call reaches the caller.
     */
    @Throws(FirebaseFirestoreException::class)
    override fun then(task: Task<Any?>): Any? {
        return Transaction.then(target as Transaction, task)
    }

}
