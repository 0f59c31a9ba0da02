package app.callbacks

/** Remembers when back was last pressed, for the double-back-to-exit check in ActionDispatcher kind 8. */
class BackPressTimer {
    /**
     * 0 until the first setLastPressTime call.
     */
    private var lastPress = 0L

    fun lastPressTime(): Long = lastPress

    fun setLastPressTime(time: Long) {
        lastPress = time
    }
}
