/*
 * Drives AppUpdatesScreen against UpdatesFeedStandIn over HTTPS through three feed states. First,
 * a release whose advertised signer digest does not match is downloaded but rejected. Next, the
 * same entry republished with the real certificate digest verifies and hands an install intent to
 * the system. Last, an entry for another package makes the check fail. The release is a real APK
 * built during the test: keytool makes a PKCS12 key pair, aapt packs a minimal manifest, and
 * apksigner signs the result. The shadows named in @Config are active for the whole class.
 */
package com.draterex.app

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draterex.app.stubs.MappedApkFileShadow
import com.draterex.app.stubs.PlatformSigningInfoShadow
import com.draterex.app.stubs.UpdatesFeedStandIn
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import kotlin.io.path.createTempDirectory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MappedApkFileShadow::class, PlatformSigningInfoShadow::class])
class AppUpdatesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val feed = UpdatesFeedStandIn()
    /**
     * Holds the keystore, the manifest and the APK. It is deleted in stop, after the feed is
     * closed.
     */
    private val dir = createTempDirectory("release").toFile()

    @After fun stop() { feed.close(); dir.deleteRecursively() }

    /**
     * Polls the semantics tree for up to 15 seconds. Unlike AppTestSupport.waitForText, it does
     * not idle the main looper on each poll.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Runs an external tool with stderr merged into stdout. A non-zero exit fails with the joined
     * command line as the message, and the tool's output is never read.
     */
    private fun run(vararg command: String) =
        check(ProcessBuilder(*command).redirectErrorStream(true).start().waitFor() == 0) { command.joinToString(" ") }

    /** The release's signing certificate: a key pair made for the test. */
    private val certificate by lazy {
        // Because the value is lazy, keytool runs once per test instance, on first use. The store
        // password release must match the pass:release given to apksigner below.
        run(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "release", "-keyalg", "RSA",
            "-dname", "CN=Release", "-validity", "2", "-storetype", "PKCS12", "-keystore", "$dir/release.p12", "-storepass", "release")
        // Loads the generated store back to get the certificate. Its encoded bytes give both the
        // signer digest and the installed package's signature.
        KeyStore.getInstance("PKCS12").apply { File(dir, "release.p12").inputStream().use { load(it, "release".toCharArray()) } }
            .getCertificate("release")
    }

    /** A release file of this app: aapt packs its manifest and apksigner signs it. */
    private fun release(versionCode: Int): ByteArray {
        // The manifest declares this app's package and the given versionCode, the same number the
        // test then publishes in the feed entry.
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="com.draterex.app" android:versionCode="$versionCode"><uses-sdk android:minSdkVersion="26" android:targetSdkVersion="29"/><application/></manifest>""")
        // Needs aapt on the path and framework-res.apk at this location. The -f flag overwrites
        // app.apk on every call.
        run("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$dir/app.apk")
        // Reading the lazy value forces the keystore to be generated before apksigner needs
        // release.p12.
        certificate // the key pair apksigner signs with
        // Signs app.apk in place with v4 signing turned off.
        run("apksigner", "sign", "--ks", "$dir/release.p12", "--ks-pass", "pass:release", "--v4-signing-enabled", "false", "$dir/app.apk")
        return File(dir, "app.apk").readBytes()
    }

    @Test
    fun findsDownloadsChecksAndInstallsANewerReleaseAndRefusesAnotherSignerOrPackage() {
        // Set before the screen is composed, so the screen's first check already goes to the feed.
        System.setProperty("draterex.updates.url", feed.feedUrl)
        // Trusts the feed's certificate for every HttpsURLConnection in this JVM from now on.
        HttpsURLConnection.setDefaultSSLSocketFactory(feed.trust().socketFactory)
        val apk = release(111)
        // SHA-256 of the release certificate, in the form the feed publishes a signer.
        val signer = UpdatesFeedStandIn.sha256(certificate.encoded)
        // The installed app carries the same signing certificate, as a release build does.
        val packages = shadowOf(AppTestSupport.context.packageManager)
        packages.getInternalMutablePackageInfo("com.draterex.app").signingInfo =
            SigningInfo(1, listOf(Signature(certificate.encoded)), listOf(certificate.publicKey), null)
        // The signer digest given here differs from the certificate's, so the download must fail
        // verification.
        feed.publish("com.draterex.app", 111, "0.2.109", apk, UpdatesFeedStandIn.sha256(ByteArray(32)), notes = "Faster replies")
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screen.get().setContent { AppUpdatesScreen() }

        waitForText("A new version is available.")
        compose.onNodeWithText("Version 0.2.109").assertExists()
        compose.onNodeWithText("Faster replies").assertExists()
        compose.onNodeWithText("Download update").performClick()
        // The file arrives whole with the advertised hash, but the feed names another signer.
        waitForText("Update download failed or could not be verified. Your existing app and data are unchanged.")
        // Both the feed entry and the APK were fetched, in that order, before the rejection.
        assertEquals(listOf("/api/recovery/app/latest", "/files/app.apk"), feed.requests)

        // Same version and file, now with the real signer digest.
        feed.publish("com.draterex.app", 111, "0.2.109", apk, signer, notes = "Faster replies")
        compose.onNodeWithText("Check now").performClick()
        // Waits for the new check to finish, idling the main looper on each poll so that work
        // posted there runs.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); !AppUpdates.checking }
        compose.onNodeWithText("Download update").performClick()
        waitForText("Download verified. Ready to update.")
        // Lets the app request package installs before Install ready is pressed.
        packages.setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Install ready").performClick()
        // The installer is the next activity the application started.
        val installer = shadowOf(screen.get().application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is offered through the app's own content authority.
        assertEquals("com.draterex.app.updates.files", installer.data!!.authority)

        // A newer version with the right signer but a different package name. The check must fail
        // and must not show this version.
        feed.publish("com.other.app", 112, "9.0", apk, signer)
        compose.onNodeWithText("Check now").performClick()
        waitForText("Could not check updates. Check your connection and try again.")
        compose.onNodeWithText("Version 9.0").assertDoesNotExist()
        // Takes the activity through the rest of its lifecycle.
        screen.pause().stop().destroy()
    }
}
