// Stand-in for kotlin.jvm.internal.Ref.ObjectRef as v4.w_2 (d = element).
package v4

class w_2(unused: Int) {
    @JvmField var d: Any? = null
}
