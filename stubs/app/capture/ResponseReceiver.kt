// Stand-in for Compose ui's internal view-translation handling (AndroidComposeView's content-capture manager receiving virtual-view translation responses), as app.task.TaskRunnable kind 1 calls it.
package app.capture

import android.util.LongSparseArray

class ResponseReceiver {
    companion object {
        @JvmStatic fun applyResponses(receiver: ResponseReceiver, responses: LongSparseArray<*>) {}
    }
}
