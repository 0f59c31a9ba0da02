// Stand-in for Compose ui's view-tree lifecycle holder (ComposeView/WrappedComposition: disposed flag and the lifecycle it observes), as app.task.TaskRunnable uses it.
package app.compose

class ComposeViewHolder {
    @JvmField var disposed: Boolean = false
    @JvmField var observer: Any? = null
}
