// Stand-in for AndroidX lifecycle-runtime-compose internals (LifecycleStartEffect/ResumeEffect's observer and its config), as R.CallbackDispatcher's last kind uses them.
package app.observers

import app.util.ValueHolder

class ObserverConfig

class LifecycleCallbackObserver(@JvmField val config: ObserverConfig, @JvmField val holder: ValueHolder, @JvmField val callback: (Any?) -> Any?)
