package com.draterex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the refresh inputs into a named () -> Unit, so a remembered instance can serve as an
 * onClick-style handler; invoke only forwards them to refreshPhones.
 */
internal class RefreshPhonesAction(
    private val signedIn: Boolean,
    private val scope: CoroutineScope,
    private val refreshingPhones: MutableState<Boolean>,
    private val context: Context,
    private val account: String,
    private val phones: MutableState<List<SitelinkPhone>>,
    private val phoneError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        refreshPhones(
            signedIn,
            scope,
            refreshingPhones,
            context,
            account,
            phones,
            phoneError
        )
    }
}
