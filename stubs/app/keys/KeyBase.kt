// Stand-in for a decompiled library key base class (obfuscated library internals); only what app.pair.KeyedPair calls.
package app.keys

open class KeyBase(@JvmField val tag: Int)
