package com.draterex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReplySentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.draterex.app.REPLY_SENT") return
        // The send result of one SMS part goes to the reply ledger; a missing key or part is ignored.
        val key = intent.getStringExtra("key") ?: return
        val part = intent.getIntExtra("part", -1)
        AutomaticReplies.sentResult(context.applicationContext, key, part, resultCode)
    }
}
