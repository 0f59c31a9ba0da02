// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): OkHttp's internal header name/value checks and lenient add.
package headerutil

import app.events.EventWrapper

object HeaderChecks {
    @JvmStatic fun checkName(name: String) {
        require(name.isNotEmpty()) { "name is empty" }
    }

    /**
     * Accepts any value here; OkHttp rejects control characters other than tab.
     */
    @JvmStatic fun checkValue(value: String, name: String) {}

    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun appendPair(builder: EventWrapper, name: String, value: String) {
        val namesAndValues = builder.value as MutableList<Any?>
        namesAndValues.add(name)
        namesAndValues.add(value.trim())
    }
}
