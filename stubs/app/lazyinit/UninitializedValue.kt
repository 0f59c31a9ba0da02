// Stand-in for Kotlin's internal UNINITIALIZED_VALUE marker of lazy values.
package app.lazyinit

object UninitializedValue
