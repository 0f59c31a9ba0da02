// Stand-in for library internals used by app.session.ActionDispatcher: a mutable value holder (kotlin.jvm.internal.Ref.ObjectRef) and DataStore's impossible-state error.
package app.util

class ValueHolder(@JvmField var value: Any? = null)

class ImpossibleStateException : IllegalStateException("Impossible state")
