// Stand-in for androidx.core's WindowInsetsControllerCompat impl (types to apply, then commit), as app.host.DispatchLambda kind 15 calls it.
package app.insets

class InsetsHolder {
    private var types = 0
    fun applyTypes(types: Int) { this.types = types }
    fun commit() {}
}
