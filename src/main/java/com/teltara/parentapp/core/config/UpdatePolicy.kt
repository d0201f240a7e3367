package com.teltara.parentapp.core.config

/**
 * In-app update policy.
 *
 * - minVersionCode: lowest supported app versionCode.
 * - latestVersionCode: newest available app versionCode.
 */
data class UpdatePolicy(
    val latestVersionCode: Int = 0,
    val minVersionCode: Int = 0,
    val apkUrl: String? = null,
    val message: String? = null // optional custom message
)
