package app.callbacks

import java.util.UUID

object DomainRepository {
    /** A key of its own for each screen instance, whatever its arguments. */
    fun uniqueKey(screen: Any): String = "${screen.javaClass.name}#${UUID.randomUUID()}"
}
