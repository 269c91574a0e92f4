package com.draterex.app

// Allows at most two save attempts before close. Close proceeds once a save
// succeeds, or on the second attempt when the SMS is already confirmed.
class SmsCloseSaveGate {
    private var attempts = 0
    private var finished = false

    fun beforeClose(smsConfirmed: Boolean, save: () -> Boolean): Boolean {
        if (finished) return true
        if (attempts >= 2) return false
        attempts++
        val saved = runCatching(save).getOrDefault(false)
        if (saved || (attempts == 2 && smsConfirmed)) finished = true
        return finished
    }
}
