// Stand-in for the app's backend server: standalone launcher.
package stubs.backend

import java.io.File

/**
 * Usage: main [port] [type:version:zipFile[:updateType]]...
 * Prints the base URL and serves until the process is ended.
 */
fun main(args: Array<String>) {
    val stub = BackendStub().start(args.getOrNull(0)?.toIntOrNull() ?: 0)
    for (spec in args.drop(1)) {
        val parts = spec.split(':')
        require(parts.size >= 3) { "package spec must be type:version:zipFile[:updateType]" }
        stub.addResourcePackage(parts[0], parts[1], File(parts[2]).readBytes(), parts.getOrNull(3)?.toIntOrNull() ?: 0)
    }
    println("backend stand-in listening at ${stub.baseUrl}")
    Thread.currentThread().join()
}
