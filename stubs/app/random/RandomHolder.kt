// Stand-in for Compose library internals behind app.providers.DefaultProviders (compositionLocalOf default factories): the random source of a default key (kotlin.random's platform default).
package app.random

import java.util.concurrent.ThreadLocalRandom

object RandomHolder {
    @JvmField val source = Source()

    class Source {
        fun current(): java.util.Random = ThreadLocalRandom.current()
    }
}
