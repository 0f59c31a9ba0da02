/*
 * Builds a DeviceInfo snapshot from package metadata, Build and display properties, a per-install
 * UUID, the Android ID, and integrity signals from DeviceEvidenceCollector and the native bridge,
 * then derives fingerprint hashes from it. The bridge is configured with the package name and
 * files path before evidence or native info is collected. Values are split into a stable map (OS
 * and build properties plus native stable keys) and an environment map (native environment keys
 * plus the signal list). Each map is hashed with FingerprintHelper.hashOf, then hashed again as
 * one map under prefixed keys. The result is a copy of the base record with the computed
 * fingerprint in place of the empty placeholder.
 */
package app.deviceinfo

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.welvitra.come.NativeDeviceInfoBridge
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap

private const val DEVICE_INSTANCE_ID_KEY = "device_instance_id"

/**
 * 设备信息收集器
 *
 * 收集 Android 设备的关键信息，并计算设备指纹
 */
class DeviceInfoCollector(context: Context) {

    private val appContext: Context = context.applicationContext

    /**
     * 收集设备信息
     */
    fun collectDeviceInfo(): DeviceInfo {
        val startedAt = System.currentTimeMillis()
        NativeDeviceInfoBridge.configure(appContext.packageName, appContext.filesDir.absolutePath)
        val integrityEvidence = DeviceEvidenceCollector(appContext).collectDeviceEvidence()
        val nativeInfo = NativeDeviceInfoBridge.collect()
        val nativeSignals = nativeInfo.signals
        // The key joins type, category, source and evidence, so only signals equal in all four
        // collapse; the first occurrence is kept, which is the DeviceEvidenceCollector one because
        // its list comes first in the concatenation.
        val allSignals = (integrityEvidence.signals + nativeSignals).distinctBy {
            "${it.type}|${it.category}|${it.source}|${it.evidence}"
        }

        // Queried with flags 0 only for version data; any exception yields null, which leaves
        // versionName and versionCode null in the result.
        val packageInfo =
            runCatching {
                appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            }.getOrNull()

        // 获取安装来源
        val installer =
            runCatching {
                // API 30 and above use getInstallSourceInfo, older releases the deprecated
                // getInstallerPackageName; any exception becomes a null installer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    appContext.packageManager.getInstallSourceInfo(appContext.packageName).installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    appContext.packageManager.getInstallerPackageName(appContext.packageName)
                }
            }.getOrNull()

        // 获取版本号
        val versionCode: Long? =
            packageInfo?.let {
                // From API 28 longVersionCode is used; earlier releases widen the int versionCode
                // to Long.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    it.versionCode.toLong()
                }
            }

        // 获取屏幕信息
        val displayMetrics = appContext.resources.displayMetrics
        // Taken before signature hashing, the instance ID lookup and the Android ID read, so the
        // startedAt–finishedAt span excludes them; it is also reused as computedAt.
        val finishedAt = System.currentTimeMillis()

        // 获取签名信息
        @Suppress("DEPRECATION")
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The package is queried a second time with these flags, because the first query
                // used 0 and carries no signer data.
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                PackageManager.GET_SIGNATURES
            }
        val pkgInfo =
            runCatching {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(appContext.packageName, flags)
            }.getOrNull()

        val signatureHashes =
            if (pkgInfo == null) {
                emptyList()
            } else {
                val signers: Array<android.content.pm.Signature> =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val signingInfo = pkgInfo.signingInfo
                        val arr =
                            if (signingInfo != null) {
                                // With several signers the current APK signers are hashed; with
                                // one signer the whole certificate history is hashed, so a rotated
                                // key gives more than one hash.
                                if (signingInfo.hasMultipleSigners()) {
                                    signingInfo.apkContentsSigners
                                } else {
                                    signingInfo.signingCertificateHistory
                                }
                            } else {
                                null
                            }
                        // Missing signing info gives an empty array and so an empty hash list
                        // rather than a failure.
                        arr ?: emptyArray()
                    } else {
                        @Suppress("DEPRECATION")
                        pkgInfo.signatures ?: emptyArray()
                    }

                signers
                    .map { signature ->
                        val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                        // Each certificate is hashed with SHA-256 and written as lowercase hex,
                        // two digits per byte, giving 64 characters; distinct drops repeated
                        // certificates.
                        digest.joinToString("") { b -> "%02x".format(b) }
                    }.distinct()
            }

        // 设备实例ID
        val deviceInstanceId =
            synchronized(AttributionLogger.instance) {
                val prefs = appContext.getSharedPreferences("com.welvitra.come.device_info", Context.MODE_PRIVATE)
                prefs.getString(DEVICE_INSTANCE_ID_KEY, null)?.takeIf { it.isNotBlank() }
                    ?: run {
                        val generated = java.util.UUID.randomUUID().toString()
                        prefs.edit().putString(DEVICE_INSTANCE_ID_KEY, generated).apply()
                        generated
                    }
            }

        // Android ID
        val androidId =
            runCatching {
                // Any exception while reading the setting leaves androidId null.
                Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull()

        // 构建基础 DeviceInfo
        val baseDeviceInfo = DeviceInfo(
            packageName = appContext.packageName,
            versionName = packageInfo?.versionName,
            versionCode = versionCode,
            installer = installer,
            appSignatureSha256 = signatureHashes,

            deviceInstanceId = deviceInstanceId,
            androidId = androidId,

            sdkInt = Build.VERSION.SDK_INT,
            release = Build.VERSION.RELEASE.orEmpty(),
            securityPatch = Build.VERSION.SECURITY_PATCH.orEmpty(),
            systemLanguage = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id,

            brand = Build.BRAND.orEmpty(),
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            device = Build.DEVICE.orEmpty(),
            product = Build.PRODUCT.orEmpty(),
            hardware = Build.HARDWARE.orEmpty(),
            fingerprint = Build.FINGERPRINT.orEmpty(),
            board = Build.BOARD.orEmpty(),
            bootloader = Build.BOOTLOADER.orEmpty(),
            display = Build.DISPLAY.orEmpty(),
            host = Build.HOST.orEmpty(),
            id = Build.ID.orEmpty(),
            tags = Build.TAGS.orEmpty(),
            type = Build.TYPE.orEmpty(),
            user = Build.USER.orEmpty(),
            radioVersion =
                runCatching {
                    @Suppress("DEPRECATION")
                    Build.getRadioVersion()
                }.getOrNull(),
            buildTime = Build.TIME,
            supportedAbis = Build.SUPPORTED_ABIS?.toList().orEmpty(),

            widthPixels = displayMetrics.widthPixels,
            heightPixels = displayMetrics.heightPixels,

            density = displayMetrics.density,
            densityDpi = displayMetrics.densityDpi,

            // 先使用占位符，后面会更新
            deviceFingerprint = DeviceFingerprint.empty(),
            nativeInfo = nativeInfo,

            environmentSignals = allSignals,
            startedAt = startedAt,
            finishedAt = finishedAt,
        )

        // 分离 Stable Fingerprint 和 Environment Signals
        val stableEntries = sortedMapOf<String, String>()
        // Sorted maps keep keys in lexical order, so the same values always give the same entry
        // order when hashed.
        val envEntries = sortedMapOf<String, String>()

        // Stores the trimmed string form of value and skips null, empty or whitespace-only values,
        // so a missing field adds no key; for example "  " is dropped and " abc " is stored as
        // "abc".
        fun put(
            target: MutableMap<String, String>,
            key: String,
            value: Any?,
        ) {
            val normalized = value?.toString()?.trim()?.ifEmpty { null } ?: return
            target[key] = normalized
        }

        // Stable Fingerprint 内容
        put(stableEntries, "android.sdkInt", baseDeviceInfo.sdkInt)
        // release and securityPatch were defaulted to empty strings above, so an absent value adds
        // no key here rather than an empty entry.
        put(stableEntries, "android.release", baseDeviceInfo.release)
        put(stableEntries, "android.securityPatch", baseDeviceInfo.securityPatch)

        // Host, user, the app's own package data, the instance and Android IDs and the display
        // metrics are left out of the stable map, so they never change the stable hash.
        put(stableEntries, "build.brand", baseDeviceInfo.brand)
        put(stableEntries, "build.manufacturer", baseDeviceInfo.manufacturer)
        put(stableEntries, "build.model", baseDeviceInfo.model)
        put(stableEntries, "build.device", baseDeviceInfo.device)
        put(stableEntries, "build.product", baseDeviceInfo.product)
        put(stableEntries, "build.hardware", baseDeviceInfo.hardware)
        put(stableEntries, "build.fingerprint", baseDeviceInfo.fingerprint)
        put(stableEntries, "build.board", baseDeviceInfo.board)
        put(stableEntries, "build.bootloader", baseDeviceInfo.bootloader)
        put(stableEntries, "build.display", baseDeviceInfo.display)

        put(stableEntries, "build.id", baseDeviceInfo.id)
        put(stableEntries, "build.tags", baseDeviceInfo.tags)
        put(stableEntries, "build.type", baseDeviceInfo.type)
        put(stableEntries, "build.radioVersion", baseDeviceInfo.radioVersion)
        put(stableEntries, "build.time", baseDeviceInfo.buildTime)
        // ABIs are joined in array order, for example "arm64-v8a,armeabi-v7a"; an empty list joins
        // to "" and is dropped.
        put(stableEntries, "build.supportedAbis", baseDeviceInfo.supportedAbis.joinToString(","))

        // Native 信号
        FingerprintHelper.getStableKeys().forEach { key ->
            put(stableEntries, key, nativeInfo.fingerprint[key])
        }

        // A key the native map lacks yields null and is skipped, as in the stable loop above.
        FingerprintHelper.getEnvironmentKeys().forEach { key ->
            put(envEntries, key, nativeInfo.fingerprint[key])
        }

        // 环境信号
        val signalTypes = allSignals.map { it.type }.distinct()
        put(envEntries, "signals.types", signalTypes.joinToString(","))
        // Counts signals per category in category order; two signals in category "y" and one in
        // "x" give "x=1,y=2".
        put(
            envEntries,
            "signals.categoryCounts",
            allSignals
                .groupingBy { it.category }
                .eachCount()
                .toSortedMap()
                .entries
                .joinToString(",") { (k, v) -> "$k=$v" },
        )
        // Sorting first makes each signal's index independent of collection order; evidence
        // entries are also sorted by key, so equal signal sets give equal entries and hashes.
        allSignals
            .sortedWith(compareBy({ it.category }, { it.type }, { it.source }, { it.evidence.toString() }))
            .forEachIndexed { index, signal ->
                val prefix = "signal.$index"
                put(envEntries, "$prefix.type", signal.type)
                put(envEntries, "$prefix.category", signal.category)
                put(envEntries, "$prefix.source", signal.source)
                put(
                    envEntries,
                    "$prefix.evidence",
                    signal.evidence.entries
                        .sortedBy { it.key }
                        .joinToString("|") { (k, v) -> "$k=$v" },
                )
            }

        // 计算哈希
        val fingerprintHash = FingerprintHelper.hashOf(stableEntries)
        val environmentHash = FingerprintHelper.hashOf(envEntries)

        // 组合哈希
        val combinedEntries =
            TreeMap<String, String>().apply {
                // The prefixes keep stable and environment keys apart in one map; for example
                // "build.id" becomes "stable.build.id".
                stableEntries.forEach { (k, v) -> put("stable.$k", v) }
                envEntries.forEach { (k, v) -> put("environment.$k", v) }
            }
        val combinedHash = FingerprintHelper.hashOf(combinedEntries)

        // 生成最终的 DeviceInfo，包含完整的 deviceFingerprint
        return baseDeviceInfo.copy(
            deviceFingerprint = DeviceFingerprint(
                fingerprintHash = fingerprintHash,
                stableHash = fingerprintHash,
                environmentHash = environmentHash,
                combinedHash = combinedHash,
                stableFingerprint = stableEntries,
                environmentFingerprint = envEntries,
                combinedFingerprint = combinedEntries,
                environmentSignalTypes = signalTypes,
                computedAt = finishedAt,
            ),
        )
    }
}
