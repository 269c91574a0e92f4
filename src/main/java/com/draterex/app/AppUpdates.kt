/*
 * Checks a JSON feed for a newer release of the running app, downloads that release's APK into the
 * cache, verifies it, and hands it to the system installer. The UI reads the public fields as
 * Compose state. Network work runs on one background thread, and its results are posted back to
 * the main thread before any field changes. The calls are meant to run in order: check fills
 * latest, download needs a compatible latest and produces readyFile, and install needs readyFile
 * and verifies it again before launching.
 */
package com.draterex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object AppUpdates {
    /**
     * A system property, when set, overrides the feed address from the build config; the getter
     * reads it again on every access.
     */
    private val UPDATE_URL get() = System.getProperty("draterex.updates.url") ?: BuildConfig.UPDATES_FEED_URL

    /**
     * Background jobs post their results through this handler, so the state fields are written on
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * There is only one worker thread, so a check and a download queue behind each other instead
     * of running in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Epoch milliseconds when the last check started, used for throttling; the initial zero lets
     * the first call through.
     */
    private var lastCheck = 0L

    /**
     * Last release accepted from the feed; it may still be too new for this device's Android
     * version.
     */
    var latest by mutableStateOf<UpdateRelease?>(null)
        private set
    var checking by mutableStateOf(false)
        private set
    var downloading by mutableStateOf(false)
        private set
    var progress by mutableFloatStateOf(0f)
        private set
    var message by mutableStateOf("")
        private set
    /**
     * Downloaded and verified APK. It is cleared when a different version code arrives or when a
     * new download starts.
     */
    var readyFile by mutableStateOf<File?>(null)
        private set

    fun installed(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    /**
     * From API 28, longVersionCode also carries the major version; older devices fall back to the
     * int versionCode.
     */
    fun code(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    /**
     * Returns false until a release has been fetched; otherwise UpdatePolicy decides using the
     * installed version code and the device SDK.
     */
    fun available(context: Context): Boolean {
        val update = latest ?: return false
        return UpdatePolicy.compatible(update, code(installed(context)), Build.VERSION.SDK_INT)
    }

    fun check(context: Context, force: Boolean = false) {
        // Does nothing while a check or a download is already in progress.
        if (checking || downloading) return
        val now = System.currentTimeMillis()
        // 300,000 ms is five minutes. For example, a call 120 s after the last check is ignored
        // unless force is true.
        if (!force && now - lastCheck < 300_000) return
        // The time is stamped before the request, so a failed check also starts the five-minute
        // wait.
        lastCheck = now
        checking = true
        // Keeps the application context so the background job does not hold on to an Activity.
        val app = context.applicationContext
        executor.execute {
            // Any exception, including failed require calls and JSON errors, ends up as a failure
            // result.
            val result = runCatching {
                val connection = open(UPDATE_URL)
                try {
                    require(connection.responseCode == 200)
                    // Reads at most a little over 64 KiB; larger responses are rejected below
                    val bytes = connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(4096)
                        var total = 0
                        // If every read fills the buffer, a 70,000-byte body stops after 17 reads
                        // at 69,632 bytes. The read that reaches exactly 65,536 bytes still loops
                        // once more.
                        while (total <= 65_536) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                    // A body of exactly 65,536 bytes is still accepted.
                    require(bytes.size <= 65_536)
                    // getString and getLong throw when a key is missing, which fails the check.
                    // Only notes is optional, and it is cut to 2,000 characters.
                    val json = JSONObject(bytes.toString(Charsets.UTF_8))
                    val value = UpdateRelease(
                        packageName = json.getString("packageName"),
                        versionCode = json.getLong("versionCode"),
                        versionName = json.getString("versionName"),
                        minSdk = json.getInt("minSdk"),
                        apkUrl = json.getString("apkUrl"),
                        sha256 = json.getString("sha256"),
                        signerSha256 = json.getString("signerSha256"),
                        sizeBytes = json.getLong("sizeBytes"),
                        notes = json.optString("notes").take(2_000)
                    )
                    // If UpdatePolicy rejects the release for this feed address and package name,
                    // require throws IllegalArgumentException.
                    require(UpdatePolicy.valid(value, UPDATE_URL, app.packageName))
                    value
                } finally { connection.disconnect() }
            }
            handler.post {
                checking = false
                result.onSuccess {
                    // A finished download is kept only when the feed announces the same version
                    // code again.
                    if (latest?.versionCode != it.versionCode) readyFile = null
                    latest = it
                    // minSdk is tested first so an incompatible release gets its own message
                    // instead of "up to date".
                    message = when {
                        it.minSdk > Build.VERSION.SDK_INT -> "This update requires a newer Android version."
                        available(app) -> "A new version is available."
                        else -> "Your app is up to date."
                    }
                }
                result.onFailure { message = "Could not check updates. Check your connection and try again." }
            }
        }
    }

    /**
     * Redirects are not followed, so any 3xx response fails the callers' 200 check. A non-HTTPS
     * address fails the cast, and runCatching in the caller catches it.
     */
    private fun open(address: String): HttpsURLConnection =
        (URL(address).openConnection() as HttpsURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = false
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Cache-Control", "no-cache")
        }

    /**
     * Produces lowercase hex, two characters per byte. The mask maps a negative byte such as -16
     * to 240, giving "f0".
     */
    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Returns the SHA-256 hex digests of the signing certificates, or an empty set when none are
     * reported.
     */
    private fun signers(info: PackageInfo): Set<String> {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") info.signatures
        }
        return signers?.map { digest(it.toByteArray()) }?.toSet().orEmpty()
    }

    /**
     * Reads signing data for the installed app and the archive. UpdatePolicy then compares their
     * package names, version codes and signer sets. An unparsable archive returns false.
     */
    private fun verified(context: Context, file: File, update: UpdateRelease): Boolean {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val current = context.packageManager.getPackageInfo(context.packageName, flags)
        val apk = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
        return UpdatePolicy.installCompatible(
            update,
            context.packageName,
            code(current),
            apk.packageName,
            code(apk),
            signers(current),
            signers(apk)
        )
    }

    /**
     * Starts only when a compatible release is known and no download is running. Any earlier ready
     * file is dropped first.
     */
    fun download(context: Context) {
        val update = latest ?: return
        if (!available(context) || downloading) return
        downloading = true
        progress = 0f
        message = "Downloading update…"
        readyFile = null
        val app = context.applicationContext
        executor.execute {
            val directory = File(app.cacheDir, "updates").apply { mkdirs() }
            // Data goes to a .part file and is renamed only after every check passes, so the final
            // name only ever holds verified bytes.
            val temp = File(directory, "bingwa-${update.versionCode}.apk.part")
            val final = File(directory, "bingwa-${update.versionCode}.apk")
            val result = runCatching {
                val connection = open(update.apkUrl)
                try {
                    require(connection.responseCode == 200)
                    val digest = MessageDigest.getInstance("SHA-256")
                    var total = 0L
                    var lastProgress = 0L
                    connection.inputStream.use { input ->
                        temp.outputStream().use { output ->
                            val buffer = ByteArray(65_536)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                // Stops as soon as more bytes arrive than the feed announced or
                                // than UpdatePolicy.MAX_APK allows.
                                require(total <= update.sizeBytes && total <= UpdatePolicy.MAX_APK)
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                val now = System.currentTimeMillis()
                                // Limits progress posts to one every 200 ms.
                                if (now - lastProgress > 200) {
                                    lastProgress = now
                                    // Fraction of the announced size; for example, 5 MB of a 20 MB
                                    // APK gives 0.25.
                                    val value = total.toFloat() / update.sizeBytes
                                    handler.post { progress = value }
                                }
                            }
                        }
                    }
                    // A body shorter than announced fails here.
                    require(total == update.sizeBytes)
                    val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    require(actual == update.sha256)
                    require(verified(app, temp, update)) { "This APK does not match your installed app." }
                    // Replaces any earlier file left for the same version code.
                    require(!final.exists() || final.delete())
                    require(temp.renameTo(final))
                    final
                } finally { connection.disconnect() }
            }
            // Runs on both success and failure. After a successful rename the .part file is
            // already gone.
            temp.delete()
            handler.post {
                downloading = false
                result.onSuccess { readyFile = it; progress = 1f; message = "Download verified. Ready to update." }
                result.onFailure { message = "Update download failed or could not be verified. Your existing app and data are unchanged." }
            }
        }
    }

    /**
     * Verifies the cached file again, so a missing or changed file is dropped instead of
     * installed.
     */
    fun install(context: Context) {
        val file = readyFile ?: return
        val update = latest ?: return
        if (!file.exists() || !verified(context, file, update)) {
            message = "Download the update again."
            readyFile = null
            return
        }
        if (!context.packageManager.canRequestPackageInstalls()) {
            message = "Allow app updates in Android settings, then tap Install update."
            return
        }
        // The authority must match the FileProvider authority registered for this app.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates.files", file)
        // The read grant lets the installer open the content URI; NEW_TASK lets a non-Activity
        // context start it.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }.onFailure { message = "Android could not open the installer." }
    }
}
