// Stand-in for a library key base class (library internals); only what app.pair.KeyedPair calls.
package app.keys

open class KeyBase(@JvmField val tag: Int)
