// Stand-in for Firebase common's FirebaseCommonRegistrar.safeValue under its obfuscated name a (the real class keeps it private).
package com.google.firebase

object CommonRegistrarValues {
    @JvmStatic fun a(value: String): String = value.replace(' ', '_').replace('/', '_')
}
