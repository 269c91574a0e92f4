/*
 * Launches MainActivity twice under Robolectric with native graphics. The first launch has no
 * saved session and expects the sign-in page. The second comes after AppTestSupport.signIn has
 * stored a session and marked setup done, and expects Home. Each launch draws the window into a
 * PNG under target/.
 */
package com.draterex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.draterex.app.AppTestSupport.picture
import com.draterex.app.AppTestSupport.waitForText
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's start from MainActivity; it writes target/app-start.png and target/app-home.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Made for each test and closed in stop. AppTestSupport.backend sets the backend URL property
     * to it, so it must exist before any launch.
     */
    private val backend = AppTestSupport.backend()

    @After fun stop() = backend.close()

    @Test
    fun startsAtSignInAndAtHomeOnceSignedIn() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Forgot PIN?")
            compose.onNodeWithText("Create an account").assertExists()
            // picture returns the file it wrote, and a non-zero length shows that the window drew
            // into it.
            scenario.onActivity { assertTrue(picture(it, "app-start").length() > 0) }
        }
        // This runs between the two launches, so only the second launch finds a saved session.
        AppTestSupport.signIn(backend)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Airtime balance")
            compose.onNodeWithText("Start").assertExists()
            compose.onNodeWithText("Incoming SMS").assertExists()
            scenario.onActivity { picture(it, "app-home") }
        }
    }
}
