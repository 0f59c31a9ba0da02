package app.util

import android.content.Intent

/** A one-argument callback selected by [kind]; kind 29 points a share intent at WhatsApp. */
class ShareIntentLambda(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (kind) {
        // setPackage returns the same intent, so the caller gets it back aimed at the package;
        // other kinds throw.
        29 -> (arg as Intent).setPackage("com.whatsapp")
        else -> throw IllegalArgumentException("kind $kind")
    }
}
