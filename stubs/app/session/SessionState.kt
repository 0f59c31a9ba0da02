// Stand-in for a Compose material3 state holder's changed flag, as R.CallbackDispatcher kind 3 sets it.
package app.session

class SessionState {
    @JvmField var changed: Boolean = false
}
