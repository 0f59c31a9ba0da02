package app.offline

/** One rule: https requests for [authority] under [pathPrefix] are answered by [resolver]. */
internal class OfflineRule(val authority: String, val pathPrefix: String, val resolver: OfflineAssetLoader)

/** A host served offline; [reported] turns true once its first page load was reported. */
internal class OfflineEntry(val host: String, val rules: List<OfflineRule>) {
    /**
     * Volatile, so a flag set on one thread is seen by the WebView callbacks on others.
     */
    @Volatile var reported: Boolean = false
}

/**
 * The offline rules the WebView client applies, one entry per host that OfflineManager has
 * registered: the host's whole path space is served from its unpacked package, then from the
 * bundled assets under "www/<host>".
 */
internal object OfflineRegistry {
    /**
     * Keyed by the domain object, which a registered host keeps, so a host's entry and its
     * reported flag survive repeated reads.
     */
    private val cache = HashMap<OfflineDomain, OfflineEntry>()

    val entries: Map<String, OfflineEntry>
        get() = synchronized(cache) {
            // The map is rebuilt on every read, so hosts registered later show up on the next
            // read.
            OfflineManager.domains.mapValues { (host, domain) ->
                cache.getOrPut(domain) {
                    // The loader looks in the updater's unpacked directory first, then in the
                    // bundled assets for the host.
                    val loader = OfflineAssetLoader(OfflineManager.context, domain.updater.domainDir, "www/$host")
                    OfflineEntry(host, listOf(OfflineRule(host, "/", loader)))
                }
            }
        }
}
