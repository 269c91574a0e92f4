/*
 * Finds call-capable Telecom accounts backed by a SIM, stores a chosen account per SIM slot, and
 * resolves the account for the slot stored under "ussd_slot". saveChoice and resolve share the
 * "sim_routing" preferences. saveChoice records the account key with the subscription id of the
 * slot returned by TokenTransfer.subscription. resolve honours that key only while the same
 * subscription still occupies the slot. Both rely on accounts, which is empty while any permission
 * is missing.
 */
package com.draterex.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

object SimAccountRouting {
    /** Checked before Telecom is touched; callers get nothing while any is missing. */
    fun requiredPermissions(): List<String> = buildList {
        add(Manifest.permission.CALL_PHONE)
        add(Manifest.permission.READ_PHONE_STATE)
        // READ_PHONE_NUMBERS is only required from Android 12 (S) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.READ_PHONE_NUMBERS)
    }

    fun missingPermissions(context: Context): List<String> =
        requiredPermissions().filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    /**
     * The same key format is stored by saveChoice and compared in resolve, so changing it orphans
     * saved choices.
     */
    fun key(handle: PhoneAccountHandle): String =
        handle.componentName.flattenToString() + "|" + handle.id

    /** Call-capable accounts that are backed by a SIM subscription. */
    fun accounts(context: Context): List<PhoneAccountHandle> {
        if (missingPermissions(context).isNotEmpty()) return emptyList()
        // Any Telecom failure yields an empty list instead of escaping to the caller.
        return runCatching {
            val telecom = context.getSystemService(TelecomManager::class.java)
            telecom.callCapablePhoneAccounts.filter {
                telecom.getPhoneAccount(it)?.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION) == true
            }
        }.getOrDefault(emptyList())
    }

    fun saveChoice(context: Context, handle: PhoneAccountHandle): Boolean {
        val selected = TokenTransfer.subscription(context) ?: return false
        // This also fails when permissions are missing, because accounts then returns an empty
        // list.
        if (handle !in accounts(context)) return false
        // Stored per SIM slot together with the subscription it was chosen for.
        return context.getSharedPreferences("sim_routing", Context.MODE_PRIVATE)
            .edit()
            .putString("phone_account_${selected.simSlotIndex}", key(handle))
            .putInt("phone_account_sub_${selected.simSlotIndex}", selected.subscriptionId)
            .commit()
    }

    /** Returns the phone account chosen for the SIM slot configured for USSD, or null. */
    fun resolve(context: Context): PhoneAccountHandle? {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) return null
        val prefs = context.getSharedPreferences("sim_routing", Context.MODE_PRIVATE)
        val slot = prefs.getInt("ussd_slot", 0)
        // An unset slot defaults to 0, and any negative value disables routing.
        if (slot < 0) return null
        val subscriptions = runCatching {
            context.getSystemService(SubscriptionManager::class.java).activeSubscriptionInfoList
        }.getOrNull().orEmpty()
        // If no active subscription, or more than one, reports this slot, the result is null.
        val subscription = subscriptions.singleOrNull { it.simSlotIndex == slot } ?: return null
        val calling = accounts(context)
        // createForPhoneAccountHandle needs Android 11 (R), so older devices pass no bound keys to
        // the policy.
        val bound = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) emptyList()
            else calling.filter { handle ->
                runCatching {
                    val telephony = context.getSystemService(TelephonyManager::class.java)
                        .createForPhoneAccountHandle(handle)
                    telephony != null && telephony.subscriptionId == subscription.subscriptionId
                }.getOrDefault(false)
            }.map(::key)
        val explicit = prefs.getString("phone_account_$slot", null)
            ?.takeIf { prefs.getInt("phone_account_sub_$slot", -1) == subscription.subscriptionId }
        val chosen = SimAccountPolicy.choose(calling.map(::key), bound, explicit, subscriptions.size == 1)
        // Maps the policy's key back to its handle, or null if no account matches.
        return calling.singleOrNull { key(it) == chosen }
    }
}
