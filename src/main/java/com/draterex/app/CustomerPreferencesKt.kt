@file:JvmName("CustomerPreferencesKt")

package com.draterex.app

import android.content.Context

/**
 * Shared by all accounts, unlike the per-account history upload file.
 */
internal fun customerPreferences(context: Context) = context.getSharedPreferences("customer_settings", Context.MODE_PRIVATE)
