package com.draterex.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draterex.app.stubs.UpdatesFeedStandIn
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdatesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val feed = UpdatesFeedStandIn()

    @After fun stop() = feed.close()

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun findsDownloadsAndChecksNewerReleaseAndRefusesAnotherPackage() {
        System.setProperty("draterex.updates.url", feed.feedUrl)
        HttpsURLConnection.setDefaultSSLSocketFactory(feed.trust().socketFactory)
        val apk = ByteArray(4096) { it.toByte() }
        feed.publish("com.draterex.app", 111, "0.2.109", apk, UpdatesFeedStandIn.sha256(apk), notes = "Faster replies")
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screen.get().setContent { AppUpdatesScreen() }

        waitForText("A new version is available.")
        compose.onNodeWithText("Version 0.2.109").assertExists()
        compose.onNodeWithText("Faster replies").assertExists()
        compose.onNodeWithText("Download update").performClick()
        // The file arrives whole with the advertised hash, but it is no archive of this app, so
        // the signer and package check refuses it.
        waitForText("Update download failed or could not be verified. Your existing app and data are unchanged.")
        assertEquals(listOf("/api/recovery/app/latest", "/files/app.apk"), feed.requests)

        feed.publish("com.other.app", 112, "9.0", apk, UpdatesFeedStandIn.sha256(apk))
        compose.onNodeWithText("Check now").performClick()
        waitForText("Could not check updates. Check your connection and try again.")
        compose.onNodeWithText("Version 0.2.109").assertExists()
        compose.onNodeWithText("Version 9.0").assertDoesNotExist()
        screen.pause().stop().destroy()
    }
}
