/*
 * Holds metadata describing one app update: version, minimum SDK, APK URL, hashes, size, notes.
 */
package com.draterex.app

data class UpdateRelease(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val apkUrl: String,
    val sha256: String,
    val signerSha256: String,
    val sizeBytes: Long,
    val notes: String
)
