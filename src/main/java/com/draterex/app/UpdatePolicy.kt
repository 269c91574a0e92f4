/*
 * Checks an update release in three stages with pure boolean tests and no shared state. valid
 * screens the release metadata and its feed and APK URLs. compatible requires a newer version and
 * a supported SDK. installCompatible compares the downloaded archive's package, version and
 * signers with the installed app.
 */
package com.draterex.app

import java.net.URI

object UpdatePolicy {
    /**
     * 50 MiB, or 52,428,800 bytes, is the upper bound for sizeBytes; the lower bound is 100 bytes.
     */
    const val MAX_APK = 50L * 1024 * 1024

    fun valid(release: UpdateRelease, feed: String, packageName: String): Boolean = try {
        val feedUri = URI(feed)
        val apkUri = URI(release.apkUrl)
        // Matches lowercase hex only, so a digest written in uppercase fails.
        val digest = Regex("[a-f0-9]{64}")
        // The host comparison ignores case, but the ports must match exactly, so an explicit :443
        // on one URL and none (-1) on the other is rejected.
        !(release.packageName != packageName ||
            release.versionCode !in 1..2_100_000_000L ||
            release.versionName.isBlank() ||
            release.minSdk <= 0 ||
            release.sizeBytes !in 100..MAX_APK ||
            !digest.matches(release.sha256) ||
            !digest.matches(release.signerSha256) ||
            feedUri.scheme != "https" ||
            apkUri.scheme != "https" ||
            feedUri.host == null ||
            !feedUri.host.equals(apkUri.host, true) ||
            feedUri.port != apkUri.port ||
            apkUri.userInfo != null ||
            apkUri.fragment != null)
    } catch (_: Throwable) {
        // Any malformed URI or other exception rejects the release.
        false
    }

    fun compatible(release: UpdateRelease, installedCode: Long, sdk: Int): Boolean =
        release.versionCode > installedCode && release.minSdk <= sdk

    /**
     * The signer sets must be equal, not merely overlapping, and must contain the release's
     * declared signer digest.
     */
    fun installCompatible(
        release: UpdateRelease,
        installedPackage: String,
        installedCode: Long,
        archivePackage: String,
        archiveCode: Long,
        installedSigners: Set<String>,
        archiveSigners: Set<String>,
    ): Boolean =
        release.packageName == installedPackage &&
            archivePackage == installedPackage &&
            archiveCode == release.versionCode &&
            archiveCode > installedCode &&
            installedSigners.isNotEmpty() &&
            archiveSigners == installedSigners &&
            archiveSigners.contains(release.signerSha256)
}
