// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: the platform key/motion event handler (f for KeyEvent, e for MotionEvent; false = not handled).
package v0

import android.view.KeyEvent
import android.view.MotionEvent

open class s_2 {
    companion object {
        @JvmStatic fun f(handler: s_2, event: KeyEvent): Any? = false
        @JvmStatic fun e(event: MotionEvent, handler: s_2): Any? = false
    }
}
