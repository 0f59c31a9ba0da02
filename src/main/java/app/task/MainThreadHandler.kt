/*
 * Builds, once when the companion is loaded, a context for the main looper whose Handler is
 * asynchronous where the platform allows, so its messages are not held behind sync barriers.
 */
package app.task

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

abstract class MainThreadHandler private constructor() {
  companion object {
    const val DEFAULT_FLAGS = 0

    @Volatile private var choreographer: Choreographer? = null

    /** The main-thread handler context; null when it could not be built. */
    @JvmField var main: HandlerContext? = null

    init {
      // runCatching turns any reflection or construction failure into a null main instead of an
      // initialization error.
      main = runCatching { HandlerContext(createHandler(Looper.getMainLooper())) }.getOrNull()
    }

    @JvmStatic
    fun createHandler(looper: Looper): Handler {
      // From API 28 the createAsync factory is used; below that, the three-argument constructor
      // sets the async flag, and a plain Handler is the fallback.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val factory = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        return factory.invoke(null, looper) as Handler
      }
      try {
        val constructor =
          Handler::class.java.getDeclaredConstructor(
            Looper::class.java,
            Handler.Callback::class.java,
            Boolean::class.javaPrimitiveType,
          )
        return constructor.newInstance(looper, null, true)
      } catch (e: NoSuchMethodException) {
        return Handler(looper)
      }
    }
  }
}
