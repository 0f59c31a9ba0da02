// Stand-in for a library's toast helper, as app.callbacks.ActionDispatcher kind 10 calls it.
package Z3

import android.content.Context
import android.widget.Toast

object ToastHelper {
    @JvmStatic fun show(context: Context, text: String) { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
}
