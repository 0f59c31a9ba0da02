package app.deviceauth

import fi.iki.elonen.NanoHTTPD
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs the admin server's client connections on a small pool of daemon threads. */
class AdminAsyncRunner : NanoHTTPD.AsyncRunner {
    private val running = Collections.synchronizedList(ArrayList<NanoHTTPD.ClientHandler>())
    /**
     * Threads are made as needed and reused. They are daemons, so they never hold up process exit.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "admin-http").apply { isDaemon = true }
    }

    override fun exec(code: NanoHTTPD.ClientHandler) {
        running.add(code)
        executor.execute(code)
    }

    override fun closed(clientHandler: NanoHTTPD.ClientHandler) {
        running.remove(clientHandler)
    }

    override fun closeAll() {
        // Iterates a copy, because closed() can remove handlers while this loop runs.
        ArrayList(running).forEach { it.close() }
    }
}
