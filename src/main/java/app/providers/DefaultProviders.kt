/*
 * Produces default values for a set of locals, chosen by an integer kind. Some kinds read a
 * holder's field, which loads its class, and then return null or a singleton. Some throw an error
 * naming the local that was not provided. The rest build a new object on every call, such as an
 * OkHttp client, an empty map wrapper, a random number or a palette.
 */
package app.providers

import app.backhandler.BackHandlerHolder
import app.cache.CacheLocals
import app.cache.SparseArrayCache
import app.errors.ProviderException
import okhttp3.OkHttpClient
import okhttp3.Protocol
import java.util.concurrent.TimeUnit
import app.layout.LayoutLocals
import okhttp3.logging.HttpLoggingInterceptor
import app.main.MainLocals
import R.MapWrapper
import app.painter.PainterLocals
import app.painter.PainterResolver
import app.platform.PlatformLocals
import app.platform.WindowLocals
import app.protocol.ProtocolRouter
import kotlin.random.Random
import app.recovery.Factory
import app.runtime.RuntimeErrors
import app.storage.Storage
import app.storage.StorageLocals
import app.theme.Palettes
import app.user.HeaderInterceptor
import app.view.ViewLocals
import java.util.LinkedHashMap

class DefaultProviders(@JvmField val kind: Int) : Function0<Any?> {

    override fun invoke(): Any? = when (kind) {
        // The bare field reads load their holder classes before the default value is returned.
        0 -> { ProviderLocals.local; null }
        1 -> {
            // A throw follows RuntimeErrors.fail so this branch can never return a value, even if
            // fail returns.
            RuntimeErrors.fail("Unexpected call to default provider")
            throw ProviderException(0)
        }
        2 -> error("CompositionLocal LocalHostDefaultProvider not present")
        3 -> error("CompositionLocal LocalSavedStateRegistryOwner not present")
        4 -> {
            // Level is assigned twice; the second assignment leaves the logger at BODY.
            val logging = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
                level = HttpLoggingInterceptor.Level.BODY
            }
            // Each call builds a separate client whose calls, connects and reads each time out
            // after 10 seconds.
            OkHttpClient.Builder().apply {
                callTimeout(10L, TimeUnit.SECONDS)
                connectTimeout(10L, TimeUnit.SECONDS)
                readTimeout(10L, TimeUnit.SECONDS)
                // OkHttp runs application interceptors in the order they are added, so the logger
                // comes after both header interceptors.
                addInterceptor(HeaderInterceptor(1))
                addInterceptor(HeaderInterceptor(0))
                addInterceptor(logging)
            }.build()
        }
        5 -> { PainterLocals.local; PainterResolver.instance }
        6 -> MapWrapper(LinkedHashMap())
        7 -> { MainLocals.local; null }
        8 -> error("LocalAppNavigator not provided")
        9 -> error("LocalRouteMapper not provided")
        10 -> { PlatformLocals.local; null }
        11 -> { WindowLocals.local; null }
        12 -> error("LocalSecureStore not provided")
        13 -> error("LocalStore not provided")
        14 -> { }
        // Builds a separate client with 15-second timeouts, limited to HTTP/1.1 and with no
        // interceptors added.
        15 -> OkHttpClient.Builder().apply {
            callTimeout(15L, TimeUnit.SECONDS)
            connectTimeout(15L, TimeUnit.SECONDS)
            readTimeout(15L, TimeUnit.SECONDS)
            protocols(listOf(Protocol.HTTP_1_1))
        }.build()
        16 -> { }
        17 -> { }
        18 -> { BackHandlerHolder.local; null }
        19 -> true
        20 -> { ProtocolRouter.instance; ProtocolRouter.current }
        21 -> Factory()
        // nextInt(2147418112) yields 0 to 2147418111, so adding 65536 gives 65536 up to
        // 2147483647, which is exactly Int.MAX_VALUE and cannot overflow.
        22 -> Random.nextInt(2147418112) + 65536
        23 -> { StorageLocals.local; Storage.instance }
        24 -> error("CompositionLocal LocalLifecycleOwner not present")
        25 -> { ViewLocals.local; null }
        26 -> { CacheLocals.local; null }
        27 -> SparseArrayCache.instance
        28 -> { LayoutLocals.local; null }
        else -> Palettes.build(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, -1,
                65535)
    }
}
