// Stand-in for a Compose material slider state holder (update with an optional value), as app.callbacks.ActionDispatcher kind 11 calls it.
package G4

interface SliderHost {
    fun update(value: Float?)
}
