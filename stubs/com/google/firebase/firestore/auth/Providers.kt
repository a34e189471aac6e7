// Stand-in for Firestore's credentials providers, which take the app-check and auth components once available.
package com.google.firebase.firestore.auth

import com.google.firebase.inject.Provider

class FirebaseAppCheckTokenProvider {
    @JvmField var appCheck: Any? = null

    companion object {
        fun onProviderAvailable(p: FirebaseAppCheckTokenProvider, provider: Provider<Any?>) {
            p.appCheck = provider.get()
        }
    }
}

class FirebaseAuthCredentialsProvider {
    @JvmField var internalAuth: Any? = null

    companion object {
        fun onProviderAvailable(p: FirebaseAuthCredentialsProvider, provider: Provider<Any?>) {
            p.internalAuth = provider.get()
        }
    }
}
