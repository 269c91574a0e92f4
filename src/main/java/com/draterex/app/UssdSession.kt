package com.draterex.app

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

/**
 * The single visible USSD session shared by Advanced runs, training and the accessibility service.
 * Fields are set by the starter before the call is placed and only touched on the main thread.
 */
object UssdSession {
    var adaptive: AdaptiveProfile? = null
    var adaptiveFailure = false
    var steps: List<UssdStep> = emptyList()
    var index = 0
    var lastPrompt = ""
    var successResponse = ""
    var customerPhone = ""
    var expectedCostMinor = 0L
    var terminalResponse = ""
    var terminalDialogClosed = false
    var interrupted = false
    var packages: Set<String> = emptySet()
    var deadline = 0L
    var completionPending = false

    // Changes with every session start, so late callbacks can tell sessions apart.
    var epoch = 0L
        private set

    var onEnd: ((String) -> Unit)? = null
        set(value) {
            if (value != null) epoch++
            field = value
        }

    // Switched on in Accessibility settings; Android may not have connected it yet.
    fun enabled(context: Context): Boolean {
        val name = ComponentName(context, UssdAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty()
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == name }
    }

    /**
     * Ends the live session once and hands [status] to its end handler. The result fields that the
     * handler reads (response, closed dialog, packages, phone, adaptive failure) are kept.
     */
    fun cancel(status: String = "Needs review: USSD automation paused") {
        val end = onEnd ?: return
        onEnd = null
        steps = emptyList()
        index = 0
        completionPending = false
        end(status)
    }

    // Clears fields left behind with no session live; true if any would have kept the queue busy.
    fun clearIdleFields(): Boolean {
        if (onEnd != null) return false
        val stale = steps.isNotEmpty() || completionPending || adaptive != null
        steps = emptyList()
        index = 0
        completionPending = false
        adaptive = null
        lastPrompt = ""
        return stale
    }
}
