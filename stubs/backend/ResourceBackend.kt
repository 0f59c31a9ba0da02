// Stand-in for the app's backend server: offline web packages (resource-upgrade answers and zip downloads).
package stubs.backend

import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One offline web package. [deltas] maps a client version to delta zip bytes that move it to [version].
 * [cacheAddress] is the web address whose host the app serves offline; null means the stand-in's base URL.
 */
class ResourcePackage(
    val type: String,
    val version: String,
    val zip: ByteArray,
    val updateType: Int = 0,
    val cacheAddress: String? = null,
    val deltas: Map<String, ByteArray> = emptyMap(),
)

class ResourceBackend {
    val packages = CopyOnWriteArrayList<ResourcePackage>()

    fun latest(type: String): ResourcePackage? =
        packages.filter { it.type == type }.maxWithOrNull { a, b -> compareVersions(a.version, b.version) }

    fun find(type: String, version: String): ResourcePackage? =
        packages.lastOrNull { it.type == type && it.version == version }

    /**
     * POST /hall/resource/v1/resource-upgrade with {resource_version, resource_type}.
     * Newer package: its release_version and links (delta link only when a delta from the client's
     * version exists). Nothing newer: release_version echoes the client's version and links are empty,
     * which the app reads as "no new version".
     */
    fun upgrade(currentVersion: String, type: String, baseUrl: String): Map<String, Any?> {
        if (type.isBlank()) throw ApiError(400, "resource_type is required")
        val pkg = latest(type) ?: throw ApiError(404, "no resource for type $type")
        val cacheAddress = pkg.cacheAddress ?: baseUrl
        val newer = currentVersion.isEmpty() || compareVersions(pkg.version, currentVersion) > 0
        if (!newer) {
            return linkedMapOf(
                "cache_address" to cacheAddress,
                "release_version" to currentVersion,
                "download_link" to "",
                "delta_download_link" to "",
                "update_type" to 0,
            )
        }
        val link = "$baseUrl/hall/resource/v1/download/${enc(type)}/${enc(pkg.version)}.zip"
        val delta = if (currentVersion.isNotEmpty() && pkg.deltas.containsKey(currentVersion)) "$link?from=${enc(currentVersion)}" else ""
        return linkedMapOf(
            "cache_address" to cacheAddress,
            "release_version" to pkg.version,
            "download_link" to link,
            "delta_download_link" to delta,
            "update_type" to pkg.updateType,
        )
    }

    /** GET /hall/resource/v1/download/{type}/{version}.zip[?from=v]: the zip bytes, or null if unknown. */
    fun download(path: String, from: String?): ByteArray? {
        val rest = path.removePrefix(DOWNLOAD_PREFIX)
        val type = rest.substringBeforeLast('/', "")
        val version = rest.substringAfterLast('/').removeSuffix(".zip")
        val pkg = find(type, version) ?: return null
        return if (from.isNullOrEmpty()) pkg.zip else pkg.deltas[from]
    }

    companion object {
        const val DOWNLOAD_PREFIX = "/hall/resource/v1/download/"

        private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /** Dot/dash separated numeric parts compared as numbers; other parts as text. */
        fun compareVersions(a: String, b: String): Int {
            val pa = a.split('.', '-', '_')
            val pb = b.split('.', '-', '_')
            for (i in 0 until maxOf(pa.size, pb.size)) {
                val x = pa.getOrElse(i) { "0" }
                val y = pb.getOrElse(i) { "0" }
                val nx = x.toLongOrNull()
                val ny = y.toLongOrNull()
                val c = if (nx != null && ny != null) nx.compareTo(ny) else x.compareTo(y)
                if (c != 0) return c
            }
            return 0
        }
    }
}
