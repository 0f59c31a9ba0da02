// Stand-in for Firebase common's FirebaseCommonRegistrar.safeValue as a (the real class keeps it private).
package com.google.firebase

object CommonRegistrarValues {
    @JvmStatic fun a(value: String): String = value.replace(' ', '_').replace('/', '_')
}
