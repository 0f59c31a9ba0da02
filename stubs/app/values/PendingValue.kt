// Stand-in for Guava AbstractFuture's pending value (SetFuture/Failure holder) as app.task.TaskRunnable passes it.
package app.values

class PendingValue(@JvmField val value: Any?)
