// Stand-in for the updates feed (BuildConfig.UPDATES_FEED_URL, read through "draterex.updates.url"):
// a small HTTPS server on 127.0.0.1 serving the release JSON and the release file that AppUpdates
// reads. Its certificate is a key pair made when it starts; trust() gives the SSL context a run or
// test sets so the app trusts it.
package com.draterex.app.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

/**
 * Records each request path in requests in arrival order, then answers it. Both known paths give
 * 404 until publish sets release. After that, the feed path returns the release JSON and the file
 * path returns the last published bytes. Any other path always gives 404. The system picks the
 * port when the server is created, so read feedUrl and fileUrl only after construction.
 */
class UpdatesFeedStandIn : AutoCloseable {
    private val password = "standin".toCharArray()
    private val keys: KeyStore = KeyStore.getInstance("PKCS12").apply {
        val file = File.createTempFile("feed", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "feed", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", String(password), "-keypass", String(password))
            .redirectErrorStream(true).start().waitFor()
        check(made == 0) { "keytool failed" }
        file.inputStream().use { load(it, password) }
        file.delete()
    }
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Volatile var release: JSONObject? = null
    @Volatile private var file = ByteArray(0)
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()

    val feedUrl get() = "https://127.0.0.1:${server.address.port}/api/recovery/app/latest"
    val fileUrl get() = "https://127.0.0.1:${server.address.port}/files/app.apk"

    init {
        val context = SSLContext.getInstance("TLS")
        context.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { exchange ->
            requests += exchange.requestURI.path
            val body = when (exchange.requestURI.path) {
                "/api/recovery/app/latest" -> release?.toString()?.toByteArray()
                "/files/app.apk" -> file.takeIf { release != null }
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    /** Publishes [apk] as the latest release; sha256 and sizeBytes are computed from the file. */
    fun publish(packageName: String, versionCode: Long, versionName: String, apk: ByteArray, signerSha256: String, minSdk: Int = 26, notes: String = "") {
        file = apk
        release = JSONObject().put("packageName", packageName).put("versionCode", versionCode).put("versionName", versionName)
            .put("minSdk", minSdk).put("apkUrl", fileUrl).put("sha256", sha256(apk)).put("signerSha256", signerSha256)
            .put("sizeBytes", apk.size.toLong()).put("notes", notes)
    }

    /** An SSL context that trusts this server's certificate. */
    fun trust(): SSLContext {
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null); setCertificateEntry("feed", keys.getCertificate("feed") as X509Certificate)
        }
        return SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers, null)
        }
    }

    override fun close() = server.stop(0)

    companion object {
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
