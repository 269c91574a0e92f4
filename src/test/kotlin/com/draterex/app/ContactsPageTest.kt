/*
 * Tests contact import and the automatic saving of customers, using ContactsStandIn on the phone's
 * backend and PhoneContactsStandIn registered as the device's contacts provider. The first test
 * imports a vCard with no usable entry, then imports the phone's contacts with an extra label and
 * checks which names and numbers reach the server. The second test turns on automatic saving,
 * records three payments, expects exactly one contact row under the prefix, and then finds that
 * row on the Contacts page.
 */
package com.draterex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.draterex.app.AppTestSupport.start
import com.draterex.app.AppTestSupport.waitForText
import com.draterex.app.stubs.ContactsStandIn
import com.draterex.app.stubs.PhoneContactsStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ContactsPageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val phone = UssdTestPhone()
    /**
     * Shares the phone's backend, so uploads land in server.contacts, keyed by the signed-in
     * email.
     */
    private val server = ContactsStandIn(phone.backend)

    @After
    fun close() {
        // rows is shared by every test and is cleared after each one.
        PhoneContactsStandIn.rows.clear()
        phone.close()
    }

    @Test
    fun emptyFileSaysSoAndPhoneContactsUploadWithoutLabels() {
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Registers the rows under the system contacts authority, so the app's contact queries
        // read them.
        Robolectric.setupContentProvider(PhoneContactsStandIn::class.java, ContactsContract.AUTHORITY)
        PhoneContactsStandIn.rows += listOf(
            PhoneContactsStandIn.Row("0712 345 678", "Bingwa Jane Doe", 1),
            PhoneContactsStandIn.Row("+254722000111", "Tom VIP", 2),
            PhoneContactsStandIn.Row("0733000222", "VIP", 3),
        )
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screen.get().setContent { ContactsPage() }

        // A vCard with no name and no number.
        val file = File.createTempFile("contacts", ".vcf").apply { writeText("BEGIN:VCARD\nVERSION:3.0\nEND:VCARD\n") }
        compose.onNodeWithText("Import a vCard or spreadsheet file").performClick()
        // The import button starts the document picker, and the test answers it with the temporary
        // file's URI.
        val picker = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(screen.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForText("No contacts with a name and a supported mobile number were found.")
        // Nothing was uploaded for this account.
        assertEquals(emptyMap<String, String>(), server.contacts[phone.email].orEmpty())

        compose.onNodeWithText("Extra labels").performTextInput("VIP")
        compose.onNodeWithText("Import from this phone").performClick()
        compose.waitForText("2 added · 0 already on server · 0 skipped")
        // Three rows give two contacts. The numbers are normalised, so "0712 345 678" becomes
        // 0712345678 and +254722000111 becomes 0722000111. The label VIP and the leading word are
        // removed from the names. The row named only VIP is neither added nor counted as skipped.
        assertEquals(mapOf("0712345678" to "Jane Doe", "0722000111" to "Tom"), server.contacts[phone.email]!!.toMap())
        screen.pause().stop().destroy()
    }

    // A tall screen, so the saved contacts below the import controls are laid out.
    @Test @Config(qualifiers = "h1000dp")
    fun recordedPaymentsSaveEachNewCustomerOnceUnderThePrefixAndThePageListsThem() {
        // The automatic save writes to the contacts provider and the page reads from it.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(PhoneContactsStandIn::class.java, ContactsContract.AUTHORITY)
        // Settings → "Save customer contacts automatically", with a name prefix and one blocked customer.
        customerPreferences(phone.app).edit().putBoolean("save_contacts", true).putString("contact_prefix", "Shop")
            .putString("blocked", "0722000111").commit()
        phone.payment("QCS1CD2EF3", "19.00")
        phone.payment("QCS1CD2EF4", "20.00")
        // The third payer is the blocked number, given in international form.
        phone.payment("QCS1CD2EF5", "19.00", "254722000111")
        assertTrue(phone.settle { listOf("QCS1CD2EF3", "QCS1CD2EF4", "QCS1CD2EF5").all { phone.sale(it) != null } })
        // Only one row is written. The second payment comes from the same customer as the first,
        // and the blocked number is left out. The saved name is the prefix followed by the payer's
        // name as recorded.
        assertEquals(listOf(PhoneContactsStandIn.Row("0712345678", "Shop JANE DOE", 1)), PhoneContactsStandIn.rows)

        // start opens Contacts from the drawer once Home is shown. use closes the scenario at the
        // end.
        compose.start("Contacts").use {
            compose.waitForText("Shop JANE DOE")
            compose.onNodeWithText("0712345678").assertExists()
        }
    }
}
