// Stand-in for Compose ui internals, as app.input.ActionLambda uses them: Rect(offset, size) factory; J = the slot path to a found group (app.callbacks.ActionDispatcher).
package h5

object b_2 {
    @JvmStatic fun d(offset: Long, size: Long): a0.c_2 = a0.c_2(offset, size)
    @JvmStatic fun J(reader: T.SlotReader, group: Int, slot: Int?): ArrayList<Any?> = ArrayList()
}
