// Stand-in for AndroidX lifecycle's LifecycleOwner as v_2 (h = getLifecycle).
package androidx.lifecycle

interface v_2 {
    fun h(): x_2
}
