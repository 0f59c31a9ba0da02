package app

/** AppsFlyer conversion data once AttributionLogger receives it, and who wants to hear of it. */
object UnifiedPayManager {
    @Volatile
    var trackerData: Map<String?, Any?>? = null

    var onTrackerDataFetched: ((Map<String?, Any?>) -> Unit)? = null
}
