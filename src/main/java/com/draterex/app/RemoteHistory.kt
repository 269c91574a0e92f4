/*
 * Polls the server for remote history requests and answers each one from the local transaction
 * database. The loop runs until its coroutine is cancelled, with a three-second pause after every
 * pass. A pass only does work when remote access is enabled, the device is not blocked, the
 * connection is online and an account is signed in. The session token is read once per pass. The
 * same token is used for the poll and for every reply in that pass, and it is compared again
 * before each reply.
 */
package com.draterex.app

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject

object RemoteHistory {
    suspend fun run(c: Context) {
        while (coroutineContext.isActive) {
            try {
                if (
                    RemoteAccess.enabled(c) &&
                    !AppDevice.blocked(c) &&
                    RemoteConnectionService.online(c) &&
                    AccountSession.signedIn(c)
                ) {
                    val token = AccountSession.token(c)
                    val account = AccountSession.email(c)
                    val poll = tokenApi(
                        "/account/remote/historyPoll",
                        JSONObject()
                            .put("deviceId", AppDevice.id(c)),
                        token = token,
                    )
                    val requests = poll.optJSONArray("requests")
                    // A missing "requests" array gives zero iterations. This is what makes the
                    // non-null assertion on the next line hold.
                    for (i in 0 until (requests?.length() ?: 0)) {
                        val request = requests!!.getJSONObject(i)
                        val response = try {
                            TransactionDatabase.get(c).portalHistoryPage(
                                query = request.optString("query"),
                                cursor = request.optJSONObject("cursor")
                                    ?: JSONObject(),
                                account = account,
                            )
                        } catch (e: Exception) {
                            // A failed lookup still sends a reply for that request id, with an
                            // empty page and "more" set to false, so the request gets an error
                            // message instead of no answer.
                            JSONObject()
                                .put("transactions", JSONArray())
                                .put("more", false)
                                .put(
                                    "error",
                                    "History changed. Refresh and try again.",
                                )
                        }
                        // Stop replying once the session changed or remote access is no longer allowed.
                        if (AccountSession.token(c) != token || !RemoteAccess.enabled(c)) break
                        // Blocking is checked again before each reply, so a device blocked partway
                        // through a batch stops answering the remaining requests.
                        if (AppDevice.blocked(c)) break
                        tokenApi(
                            "/account/remote/historyReply",
                            JSONObject()
                                .put("deviceId", AppDevice.id(c))
                                .put("requestId", request.getString("id"))
                                .put("response", response),
                            token = token,
                            compress = RemoteAccess.canCompress(token),
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the loop ends. Otherwise the generic handler below
                // would log it and keep polling.
                throw e
            } catch (e: Exception) {
                // Any other failure skips the rest of the current batch. Only the exception's
                // class name is logged, and the next pass retries after the delay.
                Log.w(
                    "BingwaHistory",
                    "History read will retry: ${e.javaClass.simpleName}",
                )
            }
            // The pause runs after every pass, whether it was skipped, failed or succeeded. It
            // also throws when the coroutine is cancelled, which ends the loop.
            delay(3_000)
        }
    }
}
