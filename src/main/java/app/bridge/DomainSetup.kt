package app.bridge

import android.util.Log

/**
 * Applies a domain selection: the primary domain leads the pool and the backup follows it.
 */
class DomainSetup(val primary: String, val backup: String) {
    init {
        // E.g. primary a, backup b and pool [b, c] give [a, b, c].
        DomainState.domains = (listOf(primary, backup) + DomainState.domains).filter { it.isNotBlank() }.distinct()
        Log.i("DomainManager", "domain setup primary=$primary backup=$backup")
    }
}
