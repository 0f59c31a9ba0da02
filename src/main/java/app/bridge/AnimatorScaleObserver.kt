/*
 * Two suspend helpers. The first forwards a risk report to RiskDeviceInfo with the session's
 * context. The second turns each signal on a channel into an emitted value of the global animator
 * duration scale, for as long as the channel stays open.
 */
package app.bridge

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.Settings
import app.risk.RiskDeviceInfo
import app.ui.AnimationScaleObserver
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

suspend fun reportRiskInfo(
    session: BridgeSession,
    scene: String,
    eventType: String,
    userId: String,
    accountId: String,
    sessionId: String,
    extras: Map<String, String>
) {
    RiskDeviceInfo.reportRiskInfo(scene, session.context, eventType, userId, accountId, sessionId, extras)
}

suspend fun observeAnimatorScale(
    collector: FlowCollector<Float>,
    resolver: ContentResolver,
    uri: Uri,
    observer: AnimationScaleObserver,
    channel: Channel<*>,
    context: Context
) {
    resolver.registerContentObserver(uri, false, observer)
    try {
        // each signal from the observer re-reads the current scale
        for (signal in channel) {
            // Falls back to 1.0 when the setting is not present.
            val scale = Settings.Global.getFloat(context.contentResolver, "animator_duration_scale", 1.0f)
            collector.emit(scale)
        }
    } finally {
        // Runs whether the loop ends by channel close, cancellation or an error, so the observer
        // is unregistered once collection stops.
        resolver.unregisterContentObserver(observer)
    }
}
