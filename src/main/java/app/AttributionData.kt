package app

/** AppsFlyer conversion data once AttributionLogger receives it, and who wants to hear of it. */
object AttributionData {
    /**
     * Volatile, so a value written on one thread is seen by readers on another.
     */
    @Volatile
    var trackerData: Map<String?, Any?>? = null

    var onTrackerDataFetched: ((Map<String?, Any?>) -> Unit)? = null
}
