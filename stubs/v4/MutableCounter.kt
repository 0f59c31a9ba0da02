// Stand-in for kotlin.jvm.internal.Ref.IntRef, as app.startup.StartupInitAction.counterRequest uses it.
package v4

class MutableCounter(@JvmField var value: Int = 0)
