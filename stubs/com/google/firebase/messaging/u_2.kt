// Stand-in for library internals behind app.events.EventWrapper (a multi-kind class): Compose animation-core's VectorizedFloatAnimationSpec under a short name (c value, e velocity, l duration, m end velocity); R.CallbackDispatcher reads p under the same name (a channel's element queue).
package com.google.firebase.messaging

import animation.AnimVector
import animation.FloatSpecs

class u_2(@JvmField val specs: FloatSpecs) {
    @JvmField var p: Any? = null
    /**
     * Always returns the target at any play time; Compose interpolates toward it.
     */
    fun c(playTime: Long, initial: AnimVector, target: AnimVector, velocity: AnimVector): AnimVector = target
    fun e(playTime: Long, initial: AnimVector, target: AnimVector, velocity: AnimVector): AnimVector = velocity
    fun l(initial: AnimVector, target: AnimVector, velocity: AnimVector): Long = 0L
    fun m(initial: AnimVector, target: AnimVector, velocity: AnimVector): AnimVector = velocity
}
