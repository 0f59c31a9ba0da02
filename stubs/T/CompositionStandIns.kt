// Stand-in for Compose runtime's composition-data internals, as app.callbacks.ActionDispatcher kind 2 uses them: the source-information search (e), its composer and slot table (d, c), a SlotReader (cursor), the found group/slot pair (j_2) and the result (a_2).
package T

/**
 * Every lookup gives false or null, unlike Compose's SlotReader, which reads the table.
 */
class SlotReader(@JvmField val b: IntArray, @JvmField val c: Int, @JvmField val e: Int) {
    fun l(group: Int): Boolean = false
    fun n(group: Int): Any? = null
    fun h(group: Int, slot: Int): Any? = null
    fun c() {}
}

class SlotTable(@JvmField val e: Int) {
    fun f(): SlotReader = SlotReader(IntArray(0), 0, 0)
}

class Composer(@JvmField val c: SlotTable, @JvmField val C: Any?) {
    fun E(): List<Any?> = emptyList()
}

class e(@JvmField val d: Composer)

class j_2(@JvmField val a: Int, @JvmField val b: Int?)

class a_2(@JvmField val list: List<Any?>, @JvmField val data: Any?)
