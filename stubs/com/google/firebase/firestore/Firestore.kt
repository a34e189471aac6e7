// Stand-in for Firestore's public types that the app's callbacks use; Firestore is not served here.
package com.google.firebase.firestore

/**
 * Unlike Firestore's, it carries no Code.
 */
class FirebaseFirestoreException(message: String, cause: Throwable?) : Exception(message, cause)

class LoadBundleTaskProgress

fun interface OnProgressListener<T> {
    fun onProgress(o: T)
}
