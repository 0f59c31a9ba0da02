// Stand-in for Firebase messaging internals under short names: g_2 EnhancedIntentService (a = finishTask), j_2 RequestDeduplicator (b = its request map), p_2 a token source (a = blocking get), and FirebaseMessaging.a() = blockingGetToken.
package com.google.firebase.messaging

import android.content.Intent
import androidx.collection.ArrayMap

abstract class g_2 {
    abstract fun a(intent: Intent)
}

class j_2 {
    @JvmField val b: Any = ArrayMap<String, Any?>()
}

abstract class p_2 {
    abstract fun a(): Any?
}

fun FirebaseMessaging.a(): String? = blockingGetToken()
