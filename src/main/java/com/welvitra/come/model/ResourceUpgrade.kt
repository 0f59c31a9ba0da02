package com.welvitra.come.model

/**
 * The data of /hall/resource/v1/resource-upgrade: the web address served offline, the latest
 * version, the full and delta zip links (empty when there is none) and update_type (1 = apply now).
 */
data class ResourceUpgrade(
    val cache_address: String,
    val release_version: String,
    val download_link: String,
    val delta_download_link: String,
    val update_type: Int,
)
