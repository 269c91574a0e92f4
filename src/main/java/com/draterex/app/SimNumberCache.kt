package com.draterex.app

import android.content.Context
import android.os.Build
import android.os.Looper
import android.telephony.SubscriptionManager
import java.util.UUID

/**
 * Caches a verified SIM number, tied to the identity of the selected SIM
 * and to a generation token that changes whenever that identity changes.
 */
object SimNumberCache {
    /** A concrete device-local SIM snapshot used for one decision. */
    data class Selection(val identity: String, val generation: String)

    /**
     * Set only after a successful registration, which makes watch a no-op from then on.
     */
    private var listener: SubscriptionManager.OnSubscriptionsChangedListener? = null

    private fun prefs(c: Context) =
        c.getSharedPreferences("verified_sim_number", Context.MODE_PRIVATE)

    /** Synchronously drops the cached number and starts a new generation. */
    fun invalidate(c: Context) {
        // Snapshot changes run on the main thread only, so prefs rewrites never interleave.
        check(Looper.myLooper() == Looper.getMainLooper())
        // Clearing also removes the identity, so the next selection writes a fresh identity and
        // generation.
        prefs(c).edit().clear().putString("generation", UUID.randomUUID().toString()).commit()
    }

    private fun identity(c: Context): String? = runCatching {
        // Derived from the selected SIM's slot and the whole active subscription set.
        val selected = TokenTransfer.subscription(c) ?: return@runCatching null
        val subscriptions = c.getSystemService(SubscriptionManager::class.java)
            .activeSubscriptionInfoList ?: return@runCatching null
        SimNumberPolicy.identity(
            selected.simSlotIndex,
            subscriptions.map { info ->
                SimNumberIdentity(
                    slot = info.simSlotIndex,
                    subscription = info.subscriptionId,
                    carrier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) info.carrierId else -1,
                    operator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        "${info.mccString.orEmpty()}/${info.mncString.orEmpty()}"
                    else "${info.mcc}/${info.mnc}",
                )
            },
        )
    }.getOrNull()

    /**
     * Takes and persists one device-local snapshot. A changed identity
     * clears the previous number before anything can use it.
     */
    fun selection(c: Context): Selection? {
        check(Looper.myLooper() == Looper.getMainLooper())
        val p = prefs(c)
        val current = identity(c)
        // An unknown SIM drops any cached number instead of keeping it.
        if (current == null) {
            invalidate(c)
            return null
        }
        // An identity change wipes the number and its tags. If the commit fails, null is returned
        // rather than an unpersisted snapshot.
        if (p.getString("identity", null) != current &&
            !p.edit().clear().putString("identity", current)
                .putString("generation", UUID.randomUUID().toString()).commit()) {
            return null
        }
        return Selection(current, p.getString("generation", null) ?: return null)
    }

    /** Registers once to refresh the snapshot whenever subscriptions change. */
    fun watch(c: Context) {
        if (listener != null) return
        val context = c.applicationContext
        val changed = object : SubscriptionManager.OnSubscriptionsChangedListener() {
            override fun onSubscriptionsChanged() {
                // The result is discarded. The call runs for its side effect of clearing a stale
                // number.
                selection(context)
            }
        }
        // A failed registration leaves listener null, so a later watch tries again.
        if (runCatching {
                val manager = context.getSystemService(SubscriptionManager::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Callbacks land on the main thread, which satisfies the check in selection.
                    manager.addOnSubscriptionsChangedListener(context.mainExecutor, changed)
                } else manager.addOnSubscriptionsChangedListener(changed)
            }.isSuccess) listener = changed
    }

    /** Returns the cached number only for the expected snapshot and when the policy allows reuse. */
    fun read(c: Context, expected: Selection): String? {
        val current = selection(c) ?: return null
        val p = prefs(c)
        val number = p.getString("number", "").orEmpty()
        return number.takeIf {
            // Any identity or generation change since expected was taken yields null.
            current == expected && SimNumberPolicy.reusable(
                p.getString("numberIdentity", null),
                current.identity,
                p.getString("numberGeneration", null),
                current.generation,
                it,
            )
        }
    }

    /** Saves the number against the expected snapshot while it is still current. */
    fun save(c: Context, expected: Selection, number: String): Boolean {
        // Applying the policy with expected on both sides runs the number through the same rule
        // read uses.
        if (selection(c) != expected || !SimNumberPolicy.reusable(
                expected.identity,
                expected.identity,
                expected.generation,
                expected.generation,
                number,
            )) return false
        return prefs(c).edit().putString("number", number)
            .putString("numberIdentity", expected.identity)
            .putString("numberGeneration", expected.generation).commit()
    }
}
