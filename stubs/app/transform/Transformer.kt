// Stand-in for a library's query transformer (input with query, hash, group, result; transform returning a value holder), as app.host.DispatchLambda kind 4 uses it.
package app.transform

class TransformInput(@JvmField val source: Any?, @JvmField val query: Any?, @JvmField val queryHash: Int, @JvmField val group: Any?, @JvmField val result: Any?)

class TransformResult(@JvmField val value: Any?)

interface Transformer {
    fun transform(input: TransformInput): TransformResult
}
