/*
 * Compose disposal handle that removes the given listener from AccountSession's preferences when
 * the effect is disposed.
 */
package com.draterex.app

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

internal class AccountGateDisposableEffect(private val c: Context, private val listener: SharedPreferences.OnSharedPreferenceChangeListener): DisposableEffectResult { override fun dispose() = AccountSession.prefs(c).unregisterOnSharedPreferenceChangeListener(listener) }
