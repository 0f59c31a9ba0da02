// Stand-in for Compose runtime's slot-table group helpers as G.j_2 (b = a group's slot start).
package G

object j_2 {
    /**
     * An index past the array gives 0 here rather than throwing.
     */
    @JvmStatic fun b(groups: IntArray, group: Int): Int = if (group * 5 + 4 < groups.size) groups[group * 5 + 4] else 0
}
