/*
 * Signs out on the server and clears the local session only if that call succeeds. On failure it
 * shows a message instead, and busy is reset either way.
 */
package com.draterex.app

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun runAccountLogout(c: Context, message: MutableState<String>, busy: MutableState<Boolean>) { val result = runCatching { tokenApi("/account/logout", JSONObject(), AccountSession.token(c), deviceId = AppDevice.id(c)) }; result.onSuccess { AccountSession.clear(c) }; if (result.isFailure) message.value = "Connect to the internet to sign out securely."; busy.value = false }
