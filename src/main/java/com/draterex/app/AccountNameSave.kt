/*
 * Sends the trimmed names to the profile endpoint and stores the response on success. On failure
 * it shows the exception message or a fallback, and busy is reset after either outcome.
 */
package com.draterex.app

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun saveAccountName(c: Context, first: MutableState<String>, last: MutableState<String>, message: MutableState<String>, busy: MutableState<Boolean>) { val result = runCatching { tokenApi("/account/profile", JSONObject().put("firstName", first.value.trim()).put("lastName", last.value.trim()), AccountSession.token(c), deviceId = AppDevice.id(c)) }; result.onSuccess { AccountSession.saveProfile(c, it) }; result.exceptionOrNull()?.let { message.value = it.message ?: "Unable to save your name. Try again." }; busy.value = false }
