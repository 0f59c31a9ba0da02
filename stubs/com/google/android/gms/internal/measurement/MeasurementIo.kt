// Stand-in for Play services measurement internals (protobuf file-open helpers P6/O6/f0_2/W6/X_2/K5); only what cn.thinkingdata.analytics.F_2 calls.
package com.google.android.gms.internal.measurement

import java.io.File
import java.io.InputStream

/** Open context: carries the stream to read. */
open class O6(@JvmField val stream: InputStream)

/** Opener: reads a value from an open context. */
interface P6 {
    fun a(openContext: O6): Any
}

/** A stream backed by a file whose length is known. */
abstract class W6 : InputStream() {
    abstract fun a(): File
}

object f0_2 {
    @JvmStatic fun d(openContext: O6): InputStream = openContext.stream
}

object X_2 {
    @JvmStatic fun h(stream: InputStream, bufferSize: Int): InputStream = stream.buffered(bufferSize)
}

object K5 {
    @JvmStatic fun a(input: Any, flag: Boolean): Any = input
}
