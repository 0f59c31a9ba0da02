/*
 * F_2 opens a stream through f0_2.d from the given O6, passes it with a buffer size to X_2.h and
 * wraps the result with K5.a. The use call closes the stream even if that throws. The flag d picks
 * the length-based size and is passed as K5.a's second argument.
 */
package cn.thinkingdata.analytics

import com.google.android.gms.internal.measurement.K5
import com.google.android.gms.internal.measurement.O6
import com.google.android.gms.internal.measurement.P6
import com.google.android.gms.internal.measurement.W6
import com.google.android.gms.internal.measurement.X_2
import com.google.android.gms.internal.measurement.f0_2
import java.io.IOException

class F_2 : P6 {
    @JvmField
    var d: Boolean = false

    @Throws(IOException::class)
    override fun a(openContext: O6): Any {
        return f0_2.d(openContext).use { stream ->
            if (this.d) {
                // Size the read buffer from the backing file's length when it is known.
                var sizeConfig = 4096
                // A length of 0 gives 512, a length of 1000 gives 1000, and a length of 10000
                // keeps 4096. A stream that is not a W6 also keeps 4096.
                if (stream is W6) {
                    val length = stream.a().length()
                    if (length == 0L) {
                        sizeConfig = 512
                    } else if (length < 4096L) {
                        sizeConfig = length.toInt()
                    }
                }
                K5.a(X_2.h(stream, sizeConfig), true)
            } else {
                K5.a(X_2.h(stream, 4096), false)
            }
        }
    }
}
