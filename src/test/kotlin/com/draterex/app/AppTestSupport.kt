package com.draterex.app

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.test.core.app.ActivityScenario
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.draterex.app.stubs.Account
import com.draterex.app.stubs.TokenBackendStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** What the app-level tests share: the signed-in start, waiting for a text and the screen picture. */
object AppTestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** Starts the backend stand-in and points the app at it. */
    fun backend(): TokenBackendStandIn = TokenBackendStandIn().also { System.setProperty("draterex.backend.url", it.start()) }

    /** A verified account on the stand-in, signed in through the app's own login call. */
    fun login(backend: TokenBackendStandIn, email: String, pin: String, firstName: String, lastName: String) {
        backend.accounts[email] = Account(email, pin, firstName, lastName).apply { verified = true }
        AccountSession.save(context, runBlocking { tokenApi("/account/login", JSONObject().put("email", email).put("pin", pin)) })
    }

    /**
     * Signs in through the stand-in and marks setup done; MainActivity's name page then registers this phone,
     * as after each sign-in.
     */
    fun signIn(backend: TokenBackendStandIn, setupDone: Boolean = true) {
        login(backend, "amina@example.com", "2468", "Amina", "Otieno")
        context.getSharedPreferences("onboarding", Context.MODE_PRIVATE).edit().putBoolean("permissions_setup_complete", setupDone).commit()
    }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = try {
        // The main looper runs too, for work the app posts there (Dispatchers.Main, Handler).
        waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (timeout: ComposeTimeoutException) {
        throw AssertionError("\"$text\" not shown; " + onAllNodes(isRoot()).onFirst().printToString(), timeout)
    }

    /** Stores sales as the app records them. */
    fun sales(vararg sales: Sale) = check(SalesStore(context).save(sales.toList()))

    fun sale(reference: String, status: String, phone: String = "0712345678", name: String = "Jane Wanjiku", offer: String = "1GB 1hr") =
        Sale(ParsedPayment(reference, 1_900, phone, name), null, status, costMinor = 1_900, commissionMinor = 100, offerName = offer,
            offerId = "default-180-19", fulfilledAt = if (status == "Fulfilled") System.currentTimeMillis() else 0L, source = "M-PESA")

    /** Opens a page from the drawer. */
    fun ComposeTestRule.open(entry: String) {
        onNodeWithText("☰").performClick()
        waitForIdle()
        onAllNodes(hasText(entry) and hasClickAction()).onLast().performScrollTo().performClick()
        waitForIdle()
    }

    /** Starts MainActivity signed in, at Home or at a drawer page. */
    fun ComposeTestRule.start(page: String? = null) = ActivityScenario.launch(MainActivity::class.java).also {
        waitForText("Airtime balance")
        page?.let { open(it) }
    }

    /** Types into the text field labelled [field]. */
    fun ComposeTestRule.type(field: String, text: String) = onNodeWithText(field).performTextInput(text)

    /** Clicks the first clickable node with this text, scrolled into view where it can be. */
    fun ComposeTestRule.click(text: String) = onAllNodes(hasText(text) and hasClickAction()).onFirst().also { runCatching { it.performScrollTo() } }.performClick()

    /** The system back key. */
    fun ActivityScenario<*>.back() { onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() } }

    fun bitmap(activity: Activity): Bitmap {
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Draws the activity's window into a PNG under target/. */
    fun picture(activity: Activity, name: String): File {
        val bitmap = bitmap(activity)
        return File("target/$name.png").also { file -> file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
