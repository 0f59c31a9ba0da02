package app.bridge

import android.content.Context
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface

/** The phone's IPv4 addresses, for links that a desktop browser on the same network can open. */
object NetworkAddresses {
    /** The Wi-Fi address, or null without Wi-Fi. */
    fun localIpAddress(context: Context): String? {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        // Missing or failing connection info counts as 0, which means no address.
        @Suppress("DEPRECATION")
        val ip = runCatching { wifi.connectionInfo?.ipAddress ?: 0 }.getOrDefault(0)
        if (ip == 0) return null
        // The int holds the address low byte first. E.g. 0x0101A8C0 gives 192.168.1.1.
        return listOf(ip and 0xff, ip shr 8 and 0xff, ip shr 16 and 0xff, ip shr 24 and 0xff).joinToString(".")
    }

    /** The first non-loopback IPv4 address of any interface that is up, or null. */
    fun anyIpAddress(): String? = runCatching {
        // Any failure while listing interfaces gives null rather than an exception.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    }.getOrNull()
}
