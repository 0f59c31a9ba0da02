// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): androidx.core AccessibilityNodeProviderCompat's platform bridges and node info.
package accessibility

class NodeInfo

open class ProviderBridge(@JvmField val compat: Any?)

class ProviderBridgeApi26(compat: Any?) : ProviderBridge(compat)
