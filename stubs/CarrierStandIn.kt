// Stand-in for the carrier network and the phone's radio (a device). It keeps the SIM's airtime, runs
// the carrier's USSD menus (bundles *180#, with the offers for another number at *180*5*2*number*n*1#;
// balance *144#, own number *100*4*1*1#, airtime transfer *140*amount*recipient#), confirms each
// bundle purchase by SMS, answers TelephonyManager.sendUssdRequest through the Robolectric shadow
// CarrierRadioShadow (tests apply it with @Config(shadows = [CarrierRadioShadow::class])), registers
// the SIM subscription and its calling account, shows the carrier's USSD dialog to an accessibility
// service for the calls the app places, and delivers SMS as the system does: an SMS_RECEIVED
// broadcast carrying SMS-DELIVER PDUs, with each message kept in the phone's SMS inbox
// (content://sms, SmsInboxProvider).
package com.draterex.app.stubs

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.TimeZone
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowTelephonyManager

class CarrierStandIn(private val app: Application, val ownNumber: String = "0711000000") {
    class Screen(val text: String, val expectsInput: Boolean)

    class Product(val name: String, val priceMinor: Long, val sms: Int = 0)

    /** The bundle menu of *180#, in the order the carrier shows it. */
    val catalogue = mutableListOf(
        "Data bundles" to listOf(Product("1GB valid 1 hour", 1_900), Product("250MB valid 24 hours", 2_000)),
        "SMS bundles" to listOf(Product("20 SMS", 500, sms = 20), Product("200 SMS", 1_000, sms = 200)),
    )

    /** The offers of *180*5#, bought for another number, by the numbers the carrier gives them. */
    val offers = mapOf(
        1 to Product("1GB valid 1 hour", 1_900), 2 to Product("250MB valid 24 hours", 2_000),
        4 to Product("400MB valid 7 days", 4_900), 5 to Product("1.5GB valid 24 hours", 9_900),
        6 to Product("1GB valid till midnight", 5_500), 7 to Product("1.5GB valid 3 hours", 5_000),
    )

    var airtimeMinor = 10_000L
    /** Requests the radio refuses (no service) before it reaches the network again. */
    var noService = 0
    /** Recipients already given a data bundle today; the carrier allows one a day. */
    val recommendedToday = mutableSetOf<String>()
    /** Every code the radio sent, in order. */
    val dialled = mutableListOf<String>()
    /** What the carrier delivered, one line per purchase or transfer. */
    val delivered = mutableListOf<String>()
    val handle = PhoneAccountHandle(
        ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"), "1"
    )
    private val main = Handler(Looper.getMainLooper())

    private fun ksh(minor: Long) = "Ksh %d.%02d".format(minor / 100, minor % 100)
    private fun phone(value: String) = Regex("(?:\\+?254|0)?([17][0-9]{8})").matchEntire(value)?.let { "0" + it.groupValues[1] }

    /** One USSD session on the carrier: the screen shown and the replies it has had. */
    inner class Session(val service: String) {
        private val inputs = mutableListOf<String>()
        var screen = next()
            private set

        fun reply(text: String): Screen {
            inputs += text.trim()
            screen = next()
            return screen
        }

        private fun next(): Screen = when (service) {
            "*180#" -> bundles()
            "*144#" -> Screen("Your airtime balance is ${ksh(airtimeMinor)}.", false)
            "*100#" -> if (inputs.take(3) == listOf("4", "1", "1")) Screen("Your number is $ownNumber.", false)
                else Screen("My account\n4. My number", true)
            "*140#" -> transfer()
            else -> Screen("Invalid request.", false)
        }

        private fun bundles(): Screen {
            if (inputs.firstOrNull() == "5") return offer()
            val category = inputs.getOrNull(0)?.let { catalogue.getOrNull((it.toIntOrNull() ?: 0) - 1) }
            val product = inputs.getOrNull(1)?.let { category?.second?.getOrNull((it.toIntOrNull() ?: 0) - 1) }
            val recipient = inputs.getOrNull(2)?.let(::phone)
            return when {
                inputs.isEmpty() -> Screen("Bingwa Sokoni\n" + catalogue.mapIndexed { i, c -> "${i + 1}. ${c.first}" }.joinToString("\n") + "\n5. Offers", true)
                category == null -> Screen("Invalid selection.", false)
                inputs.size == 1 -> Screen(category.first + "\n" + category.second.mapIndexed { i, p ->
                    "${i + 1}. ${p.name} @ ${ksh(p.priceMinor)}" }.joinToString("\n"), true)
                product == null -> Screen("Invalid selection.", false)
                inputs.size == 2 -> Screen("Enter the phone number to receive ${product.name}", true)
                recipient == null -> Screen("Invalid number.", false)
                inputs.size == 3 -> Screen("Buy ${product.name} for $recipient at ${ksh(product.priceMinor)}?\n1. Accept\n2. Decline", true)
                inputs[3] != "1" -> Screen("Request cancelled.", false)
                else -> buy(product, recipient, category.first == "Data bundles")
            }
        }

        // *180*5#: 2 (for another number), the recipient, the offer's number, then 1 to accept.
        private fun offer(): Screen {
            val recipient = inputs.getOrNull(2)?.let(::phone)
            val product = inputs.getOrNull(3)?.toIntOrNull()?.let(offers::get)
            return when {
                inputs.size == 1 -> Screen("Offers\n2. Buy for another number", true)
                inputs[1] != "2" -> Screen("Invalid selection.", false)
                inputs.size == 2 -> Screen("Enter the phone number", true)
                recipient == null -> Screen("Invalid number.", false)
                inputs.size == 3 -> Screen("Offers for $recipient\n" + offers.entries.joinToString("\n") { (n, p) ->
                    "$n. ${p.name} @ ${ksh(p.priceMinor)}" }, true)
                product == null -> Screen("Invalid selection.", false)
                inputs.size == 4 -> Screen("Buy ${product.name} for $recipient at ${ksh(product.priceMinor)}?\n1. Accept\n2. Decline", true)
                inputs[4] != "1" -> Screen("Request cancelled.", false)
                else -> buy(product, recipient, data = true)
            }
        }

        private fun buy(product: Product, recipient: String, data: Boolean): Screen = when {
            data && recipient in recommendedToday ->
                Screen("$recipient has already been recommended a bundle today. Try again tomorrow.", false)
            airtimeMinor < product.priceMinor -> Screen("Failed. You have insufficient airtime to buy ${product.name}.", false)
            else -> {
                airtimeMinor -= product.priceMinor
                if (data) recommendedToday += recipient
                delivered += "${product.name} to $recipient"
                val price = "%d%s/-".format(product.priceMinor / 100, if (product.priceMinor % 100 == 0L) "" else ".%02d".format(product.priceMinor % 100))
                val text = if (product.sms > 0) "You have successfully purchased ${product.sms} SMS at $price for $recipient."
                    else "You have successfully purchased ${product.name} for $recipient."
                // The carrier's confirmation SMS follows its reply; an SMS carries its time in whole
                // seconds, so it is stamped with the next one.
                main.post { deliverSms("Safaricom", text, (System.currentTimeMillis() / 1_000 + 1) * 1_000) }
                Screen(text, false)
            }
        }

        private fun transfer(): Screen {
            val amount = inputs.getOrNull(0)?.toLongOrNull()?.times(100)
            val recipient = inputs.getOrNull(1)?.let(::phone)
            return when {
                inputs.isEmpty() -> Screen("Airtime transfer\nEnter amount", true)
                amount == null || amount <= 0 -> Screen("Invalid amount.", false)
                inputs.size == 1 -> Screen("Enter the recipient's number", true)
                recipient == null -> Screen("Invalid number.", false)
                airtimeMinor < amount -> Screen("Transfer failed. Insufficient airtime balance.", false)
                else -> {
                    airtimeMinor -= amount
                    delivered += "${ksh(amount)} airtime to $recipient"
                    Screen("You have transferred ${ksh(amount)} airtime to $recipient. New balance ${ksh(airtimeMinor)}.", false)
                }
            }
        }
    }

    /** Opens a session for a dialled code; the parts after the service code are sent as replies. */
    fun dial(code: String): Session {
        dialled += code
        val parts = code.removePrefix("*").removeSuffix("#").split('*')
        val session = Session("*${parts.first()}#")
        parts.drop(1).forEach { if (session.screen.expectsInput) session.reply(it) }
        return session
    }

    /** Registers the SIM (slot 0, subscription 1), its calling account and the phone's dialer. */
    fun install(): CarrierStandIn {
        active = this
        inbox = Robolectric.buildContentProvider(SmsInboxProvider::class.java).create("sms").get()
        val subscription = ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
            .setId(1).setSimSlotIndex(0).setNumber(ownNumber).setDisplayName("SIM 1").setCarrierName("Carrier")
            .buildSubscriptionInfo()
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(subscription))
        val telephony = app.getSystemService(TelephonyManager::class.java)
        val sim = TelephonyManager(app, 1)
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, sim)
        shadowOf(telephony).setTelephonyManagerForHandle(handle, sim)
        val telecom = app.getSystemService(TelecomManager::class.java)
        telecom.registerPhoneAccount(
            PhoneAccount.builder(handle, "SIM 1")
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER or PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                .setIsEnabled(true)
                .build()
        )
        shadowOf(telecom).setDefaultDialerPackage("com.android.dialer")
        return this
    }

    /** What the system does when the user switches [service] on in Accessibility settings. */
    fun enableAccessibility(service: AccessibilityService) {
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, service.javaClass).flattenToString()
        )
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
    }

    private var dialog: Session? = null

    /**
     * Places the calls the app started (ACTION_CALL to a USSD code) and shows each carrier reply
     * as the phone's USSD dialog in [service]'s active window. Returns the codes placed.
     */
    fun placeCalls(service: AccessibilityService): List<String> {
        val placed = mutableListOf<String>()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val code = intent.data?.takeIf { intent.action == Intent.ACTION_CALL && it.scheme == "tel" }
                ?.schemeSpecificPart?.let(Uri::decode) ?: continue
            if (!code.startsWith("*") || !code.endsWith("#")) continue
            placed += code
            dialog = dial(code)
            show(service)
        }
        return placed
    }

    private fun node(text: String?, className: String, click: ((Int, Bundle?) -> Boolean)? = null) =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text
            this.className = className
            packageName = "com.android.phone"
            isVisibleToUser = true
            if (click != null) {
                isClickable = className != "android.widget.EditText"
                isEditable = className == "android.widget.EditText"
                shadowOf(this).setOnPerformActionListener { action, arguments -> click(action, arguments) }
            }
        }

    private fun show(service: AccessibilityService) {
        val session = dialog
        val accessibility = shadowOf(service)
        if (session == null) {
            accessibility.setRootInActiveWindow(null)
            return
        }
        var typed = ""
        val root = node(null, "android.widget.FrameLayout")
        val shadow = shadowOf(root)
        shadow.addChild(node(session.screen.text, "android.widget.TextView"))
        val close: (Int, Bundle?) -> Boolean = { action, _ ->
            (action == AccessibilityNodeInfo.ACTION_CLICK).also { if (it) { dialog = null; show(service) } }
        }
        if (session.screen.expectsInput) {
            shadow.addChild(node("", "android.widget.EditText") { action, arguments ->
                (action == AccessibilityNodeInfo.ACTION_SET_TEXT).also {
                    if (it) typed = arguments?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString().orEmpty()
                }
            })
            shadow.addChild(node("Cancel", "android.widget.Button", close))
            shadow.addChild(node("Send", "android.widget.Button") { action, _ ->
                (action == AccessibilityNodeInfo.ACTION_CLICK).also { if (it) { session.reply(typed); show(service) } }
            })
        } else {
            shadow.addChild(node("OK", "android.widget.Button", close))
        }
        accessibility.setRootInActiveWindow(root)
        // Android reports the new window to the service after the click has returned.
        main.post {
            @Suppress("DEPRECATION")
            service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = "com.android.phone"
            })
        }
    }

    private var inbox: SmsInboxProvider? = null

    /**
     * Delivers an SMS from [sender] to this phone: it lands in the inbox and, unless the app missed
     * it ([broadcast] false, e.g. while it was not running), comes as the SMS_RECEIVED broadcast.
     */
    fun deliverSms(sender: String, body: String, atMillis: Long = System.currentTimeMillis(), broadcast: Boolean = true) {
        inbox!!.insert(Telephony.Sms.Inbox.CONTENT_URI, ContentValues().apply {
            put(Telephony.Sms.ADDRESS, sender); put(Telephony.Sms.BODY, body); put(Telephony.Sms.SUBSCRIPTION_ID, 1)
            put(Telephony.Sms.DATE, atMillis); put(Telephony.Sms.DATE_SENT, atMillis); put(Telephony.Sms.TYPE, 1)
        })
        if (!broadcast) return
        val chunks = body.chunked(if (body.length <= 70) 70 else 67)
        val pdus = chunks.mapIndexed { index, chunk -> pdu(sender, chunk, atMillis, index + 1, chunks.size) }
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus.toTypedArray<Any>())
                .putExtra("format", "3gpp")
                .putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", 1)
                .putExtra("android.telephony.extra.SLOT_INDEX", 0)
        )
    }

    // GSM 03.40 SMS-DELIVER in UCS-2, with a concatenation header when the body has several parts.
    private fun pdu(sender: String, text: String, at: Long, part: Int, parts: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x00)
        out.write(if (parts > 1) 0x44 else 0x04)
        val digits = sender.removePrefix("+")
        if (digits.all(Char::isDigit)) {
            out.write(digits.length)
            out.write(if (sender.startsWith("+")) 0x91 else 0x81)
            digits.padEnd(digits.length + digits.length % 2, 'F').chunked(2)
                .forEach { out.write(("" + it[1] + it[0]).toInt(16)) }
        } else {
            val packed = septets(sender)
            out.write((sender.length * 7 + 3) / 4)
            out.write(0xD0)
            out.write(packed)
        }
        out.write(0x00)
        out.write(0x08)
        val time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = at }
        listOf(time.get(Calendar.YEAR) % 100, time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
            time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), 0)
            .forEach { out.write((it % 10) shl 4 or (it / 10)) }
        val header = if (parts > 1) byteArrayOf(5, 0, 3, 42, parts.toByte(), part.toByte()) else ByteArray(0)
        val data = text.toByteArray(Charsets.UTF_16BE)
        out.write(header.size + data.size)
        out.write(header)
        out.write(data)
        return out.toByteArray()
    }

    private fun septets(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        var bits = 0
        var count = 0
        text.forEach { c ->
            bits = bits or ((c.code and 0x7F) shl count)
            count += 7
            while (count >= 8) {
                out.write(bits and 0xFF)
                bits = bits ushr 8
                count -= 8
            }
        }
        if (count > 0) out.write(bits and 0xFF)
        return out.toByteArray()
    }

    companion object {
        /** The carrier the radio shadow reaches. */
        var active: CarrierStandIn? = null
    }
}

/** The phone's SMS store (content://sms): messages kept in SQLite, read as the platform provider answers. */
class SmsInboxProvider : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, sub_id INTEGER, date INTEGER, date_sent INTEGER, type INTEGER)")
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val box = if (uri.pathSegments.firstOrNull() == "inbox") "type = 1" else "1"
        return db.query("sms", projection, box + (selection?.let { " AND ($it)" } ?: ""), selectionArgs, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, db.insert("sms", null, values).toString())

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}

/** The phone's radio: sends a USSD request to the carrier and hands back its reply. */
@Implements(TelephonyManager::class)
class CarrierRadioShadow : ShadowTelephonyManager() {
    @Implementation
    protected fun sendUssdRequest(ussdRequest: String, callback: TelephonyManager.UssdResponseCallback, handler: Handler) {
        val carrier = CarrierStandIn.active
        handler.post {
            if (carrier == null || carrier.noService > 0) {
                carrier?.let { it.noService-- }
                callback.onReceiveUssdResponseFailed(realTelephonyManager, ussdRequest, TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL)
            } else {
                callback.onReceiveUssdResponse(realTelephonyManager, ussdRequest, carrier.dial(ussdRequest).screen.text)
            }
        }
    }
}
