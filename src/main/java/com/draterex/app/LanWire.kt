/*
 * Encrypts a JSON object into a JSON pair of base64 nonce and ciphertext, and opens such pairs
 * back into JSON. Both ends need the same secret and the same aad text, which is authenticated but
 * not sent.
 */
package com.draterex.app

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** AES-GCM sealing of LAN messages, keyed by SHA-256 of the shared secret. */
object LanWire {
  const val SERVICE = "_pilotrelay._tcp."

  /** First 16 hexadecimal characters of SHA-256(code). */
  fun tag(code: String): String = MessageDigest.getInstance("SHA-256")
    .digest(code.toByteArray(Charsets.UTF_8)).take(8).joinToString("") { "%02x".format(it) }

  /**
   * Hashing the prefixed secret yields 32 bytes, so the cipher runs as AES-256.
   */
  private fun key(secret: String): SecretKeySpec = SecretKeySpec(
    MessageDigest.getInstance("SHA-256")
      .digest("PilotRelay LAN v1:$secret".toByteArray(Charsets.UTF_8)), "AES"
  )

  fun seal(secret: String, aad: String, value: JSONObject): JSONObject {
    // A fresh random 12-byte nonce for each message keeps GCM from reusing one under the same key.
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key(secret), GCMParameterSpec(128, iv))
    cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
    return JSONObject()
      .put("iv", Base64.getEncoder().encodeToString(iv))
      .put("data", Base64.getEncoder().encodeToString(cipher.doFinal(value.toString().toByteArray(Charsets.UTF_8))))
  }

  fun open(secret: String, aad: String, wire: JSONObject): JSONObject {
    val iv = Base64.getDecoder().decode(wire.getString("iv"))
    require(iv.size == 12)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key(secret), GCMParameterSpec(128, iv))
    cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
    // doFinal checks the 128-bit tag and throws if the secret, aad, nonce or data differ from
    // those used to seal.
    return JSONObject(String(cipher.doFinal(Base64.getDecoder().decode(wire.getString("data"))), Charsets.UTF_8))
  }
}
