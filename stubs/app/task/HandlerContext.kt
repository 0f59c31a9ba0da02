// Stand-in for kotlinx-coroutines-android's internal HandlerContext (main-thread dispatcher); only the constructor its callers use.
package app.task

import android.os.Handler

class HandlerContext(@JvmField val handler: Handler)
