package app.offline

import android.util.Log
import androidx.core.content.edit
import kotlinx.coroutines.CoroutineScope

/**
 * Runs after each applyTempToActive: the pending flag is cleared and a temp directory left behind
 * by a failed rename is removed, so a later check starts from a clean state.
 */
internal class ApplyTempJob(private val updater: OfflineWebUpdater) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The core-ktx edit applies asynchronously, so a read right after may still see the flag.
        updater.prefs.edit { remove("has_pending_update") }
        // The exists check lets the job run unchanged when the rename left nothing behind.
        if (updater.tempDir.exists()) updater.tempDir.deleteRecursively()
        // The version is read after the apply step. It logs empty when no version is stored.
        Log.i("OfflineUpdate", "Applied ${updater.domain}, version ${updater.prefs.getString("version", "")}")
    }
}
