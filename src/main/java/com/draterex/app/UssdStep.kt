package com.draterex.app

/** One prompt/reply pair captured from a USSD session. */
data class UssdStep(val prompt: String, val response: String)
