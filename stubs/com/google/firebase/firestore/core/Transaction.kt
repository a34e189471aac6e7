// Stand-in for Firestore's transaction: its continuation answers a task's result or fails as Firestore does.
package com.google.firebase.firestore.core

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestoreException

class Transaction {
    companion object {
        fun then(t: Transaction, task: Task<Any?>): Any? {
            if (!task.isSuccessful) throw FirebaseFirestoreException("Transaction failed", task.exception)
            return task.result
        }
    }
}
