// Stand-in for the Sitelink web shop's server side (/sitelink/*) inside TokenBackendStandIn. It keeps
// shops, the offers each phone reports ready in its heartbeat and orders with real state: an order a
// test or its console places waits as paid, is claimed by one phone, and keeps the report the phone
// sends after delivery. Checkout (customer payment) is not rebuilt: placing an order stands for it.
package com.draterex.app.stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * This class keeps no checkout: no route takes a customer payment, and order() stands in for a
 * paid order, so an order starts as "paid" with a random receipt made here.
 */
class SitelinkStandIn(private val backend: TokenBackendStandIn) {
    class Shop(val email: String) {
        var name = ""; var payout = ""; var offers = JSONArray(); var revision = 0L; var enabled = true
        fun settings() = JSONObject().put("revision", revision).put("enabled", enabled).put("payout", payout).put("offers", offers)
    }

    class PhoneState(val email: String, val deviceId: String) {
        @Volatile var seen = 0L
        @Volatile var ready = false
        @Volatile var offers = JSONArray()
        /** Offer ids routed to this phone. */
        val assigned: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    class Order(val id: String, val email: String, val deviceId: String, val offerId: String, val offerVersion: String, val recipient: String, val amountMinor: Long, val receipt: String) {
        @Volatile var status = "paid"
        @Volatile var claim = ""
        @Volatile var report: JSONObject? = null
    }

    val shops = ConcurrentHashMap<String, Shop>()
    val phones = ConcurrentHashMap<String, PhoneState>()
    val orders = ConcurrentHashMap<String, Order>()

    init {
        backend.route("/sitelink/") { call -> sitelink(call, call.path.removePrefix("/sitelink/")) }
    }

    /** Routes an offer of the shop to a phone, as the shop owner does when setting up. */
    fun assign(email: String, deviceId: String, offerId: String) {
        phones.getOrPut(deviceId) { PhoneState(email, deviceId) }.assigned += offerId
    }

    /**
     * A customer's order for [offerId] to [recipient], paid [amountMinor] at checkout: it goes to the
     * phone the offer is routed to, at the offer version that phone last reported. Returns the order id.
     */
    fun order(email: String, offerId: String, recipient: String, amountMinor: Long): String {
        val phone = phones.values.firstOrNull { it.email == email && offerId in it.assigned } ?: throw StandInError(404, "No phone delivers this offer.")
        val offer = (0 until phone.offers.length()).map { phone.offers.getJSONObject(it) }.firstOrNull { it.optString("id") == offerId && it.optBoolean("ready") }
            ?: throw StandInError(409, "The phone has not reported this offer ready.")
        val id = backend.hex(6).uppercase()
        orders[id] = Order(id, email, phone.deviceId, offerId, offer.getString("version"), recipient, amountMinor, backend.hex(5).uppercase())
        return id
    }

    private fun sitelink(call: Call, route: String): JSONObject {
        val a = call.account()
        val d = call.device(a)
        val phone = phones.getOrPut(d.id) { PhoneState(a.email, d.id) }
        phone.seen = System.currentTimeMillis()
        val shop = shops.getOrPut(a.email) { Shop(a.email) }
        return when (route) {
            "device/catalog" -> JSONObject().put("offers", JSONArray(phone.assigned.toList()))
            "device/heartbeat" -> {
                phone.ready = call.body.optBoolean("ready")
                phone.offers = call.body.optJSONArray("offers") ?: JSONArray()
                JSONObject()
            }
            "device/pending" -> JSONObject().put("orders", JSONArray(orders.values.filter { it.deviceId == d.id && it.status == "paid" }
                .map { JSONObject().put("orderId", it.id) }))
            "device/claim" -> {
                val o = orders[call.string("orderId")]?.takeIf { it.deviceId == d.id } ?: throw StandInError(404, "Order not found.")
                synchronized(o) {
                    if (o.status != "paid") throw StandInError(409, "This order was already claimed.")
                    o.status = "claimed"; o.claim = backend.hex(16)
                }
                JSONObject().put("orderId", o.id).put("claim", o.claim).put("offerVersion", o.offerVersion)
                    .put("recipient", o.recipient).put("amountMinor", o.amountMinor).put("paymentReceipt", o.receipt)
            }
            "device/report" -> {
                val o = orders[call.string("orderId")]?.takeIf { it.deviceId == d.id && it.claim == call.string("claim") }
                    ?: throw StandInError(404, "Order not found.")
                o.report = call.body
                o.status = call.string("status")
                JSONObject()
            }
            "phones" -> JSONObject().put("devices", JSONArray(a.devices.values.map { device ->
                val state = phones[device.id]
                JSONObject().put("id", device.id).put("name", device.name).put("state", device.state).put("seen", state?.seen ?: 0L)
                    .put("offers", JSONArray((0 until (state?.offers?.length() ?: 0)).map { state!!.offers.getJSONObject(it) }.filter { it.optBoolean("ready") }
                        .map { JSONObject().put("id", it.getString("id")).put("name", it.getString("id")).put("amountMinor", it.getLong("costMinor")).put("version", it.getString("version")) }))
            }))
            "shops/publish" -> synchronized(shop) {
                val name = call.string("name").ifBlank { throw StandInError(400, "Enter a shop name.") }
                if (shops.values.any { it !== shop && it.name.equals(name, true) }) throw StandInError(409, "This shop name is taken.")
                if (call.body.has("expectedRevision") && call.body.getLong("expectedRevision") != shop.revision)
                    throw StandInError(409, "The shop changed on another phone. Reload and try again.")
                shop.name = name; shop.payout = call.string("payout"); shop.offers = call.body.optJSONArray("offers") ?: JSONArray(); shop.revision++
                val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
                JSONObject().put("url", "https://shop.example/s/$slug").put("name", name).put("live", shop.enabled)
                    .put("checkoutReady", false).put("settings", shop.settings())
            }
            "shops/state" -> synchronized(shop) {
                if (call.body.getLong("expectedRevision") != shop.revision) throw StandInError(409, "The shop changed on another phone. Reload and try again.")
                shop.enabled = call.body.getBoolean("enabled"); shop.revision++
                JSONObject().put("settings", shop.settings())
            }
            else -> throw StandInError(404, "Not found")
        }
    }
}
