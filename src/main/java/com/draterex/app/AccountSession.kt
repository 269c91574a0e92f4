package com.draterex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The signed-in account, kept in one preferences file. Every write goes through prefs(), so the
 * gate's listener sees sign-in, profile saves and sign-out.
 */
object AccountSession {
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("bingwa_account", Context.MODE_PRIVATE)

    fun token(c: Context): String = prefs(c).getString("token", "").orEmpty()
    fun email(c: Context): String = prefs(c).getString("email", "").orEmpty()
    fun firstName(c: Context): String = prefs(c).getString("firstName", "").orEmpty()

    // The phone identity needs the email, so a session counts only with both.
    fun signedIn(c: Context): Boolean = token(c).isNotBlank() && email(c).isNotBlank()

    /** Stores the /account/login reply. A reply without a token or email throws. */
    fun save(c: Context, json: JSONObject) {
        val token = json.getString("token")
        val email = json.getString("email")
        check(token.isNotBlank() && email.isNotBlank()) { "Sign-in failed. Please try again." }
        // The name is left to the access check of the name page, which registers this phone first.
        check(prefs(c).edit().putString("token", token).putString("email", email).commit())
    }

    fun saveProfile(c: Context, json: JSONObject) {
        check(prefs(c).edit().putString("firstName", json.optString("firstName"))
            .putString("lastName", json.optString("lastName")).commit())
    }

    fun clear(c: Context) {
        check(prefs(c).edit().clear().commit())
    }
}
