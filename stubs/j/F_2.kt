// Stand-in for androidx.collection's ScatterSet/ScatterMap internals as j.F_2 (a = metadata, b = values).
package j

class F_2(@JvmField val a: LongArray, @JvmField val b: Array<Any?>)
