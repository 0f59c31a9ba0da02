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
    appId: String,
    userId: String,
    token: String,
    channel: String,
    extras: Map<String, String>
) {
    RiskDeviceInfo.reportRiskInfo(scene, session.context, appId, userId, token, channel, extras)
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
            val scale = Settings.Global.getFloat(context.contentResolver, "animator_duration_scale", 1.0f)
            collector.emit(scale)
        }
    } finally {
        resolver.unregisterContentObserver(observer)
    }
}
