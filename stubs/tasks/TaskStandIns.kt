// Stand-in for a library's task group (removal of items and entries), as app.callbacks.ActionLambda kinds 14 and 15 use it.
package tasks

class TaskItem

class TaskEntry

class TaskGroup {
    private val members = ArrayList<Any>()
    fun remove(item: TaskItem) { members.remove(item) }
    fun remove(entry: TaskEntry) { members.remove(entry) }
}
