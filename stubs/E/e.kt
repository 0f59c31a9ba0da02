// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: Compose runtime's MutableVector (add is b).
package E

class e<T>(@JvmField var content: Array<T?>) {
    @JvmField var size: Int = 0

    fun b(item: T) {
        if (size == content.size) content = content.copyOf(maxOf(1, size * 2))
        content[size++] = item
    }
}
