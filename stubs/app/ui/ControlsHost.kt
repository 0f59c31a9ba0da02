// Stand-in for a Compose UI component state holder (here ControlsHost) with a float progress state, as app.session.ActionDispatcher uses it.
package app.ui

class ProgressState(@JvmField var value: Float = 0f) {
    fun update(progress: Float) { value = progress }
}

class ControlsHost(@JvmField val progressState: ProgressState = ProgressState())
