package com.draterex.app

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun publishSitelink(candidate: String, draft: SitelinkDraft, catalog: JSONArray, sessionToken: String?, context: Context, account: String, serverRevision: MutableState<Long?>, feedback: MutableState<String?>, paymentsActive: MutableState<Boolean>, payout: MutableState<String?>, serverOffers: MutableState<Map<String, JSONObject>>, selected: MutableState<Map<String, String>>, routes: MutableState<Map<String, SitelinkRoute>>, shopEnabled: MutableState<Boolean>, store: SitelinkDraftStore, name: MutableState<String>, reservedUrl: MutableState<String?>, checkedName: MutableState<String?>, published: MutableState<Boolean>, nameStatus: MutableState<String?>, nameAvailable: MutableState<Boolean>, saving: MutableState<Boolean>) {
    // Cancellation is rethrown rather than shown as a connection error, and saving is cleared in
    // every outcome, including cancellation.
    try {
        val body = JSONObject().put("name", candidate).put("payout", draft.payout).put("offers", catalog)
        val revision = serverRevision.value
        // Without a known revision the request carries no expectedRevision, so the server has
        // nothing to compare against.
        if (revision != null) body.put("expectedRevision", revision)
        val result = tokenApi("/sitelink/shops/publish", body, sessionToken, deviceId = AppDevice.id(context))
        // Ignore the response if another account signed in while the request was running.
        if (AccountSession.email(context) != account) { feedback.value = "Sign in again before saving."; return }
        val returnedUrl = result.getString("url")
        // The stored draft takes the name and url the server returned, not the candidate as typed.
        val verifiedDraft = draft.copy(name = result.getString("name"), url = returnedUrl, live = result.optBoolean("live"))
        paymentsActive.value = result.optBoolean("checkoutReady")
        result.optJSONObject("settings")?.also { restoreSettings(payout, serverOffers, selected, routes, serverRevision, shopEnabled, it) }
        // A false result means the server accepted the shop but this phone kept no copy, so the
        // connection service is not started.
        val saved = withContext(Dispatchers.IO) { store.save(verifiedDraft) }
        if (saved) SitelinkConnectionService.ensure(context)
        // Fields are only updated if the name still equals the candidate, so edits typed during
        // the request are kept.
        if (name.value == candidate) {
            reservedUrl.value = verifiedDraft.url
            checkedName.value = name.value
            payout.value = verifiedDraft.payout
            published.value = verifiedDraft.live
            nameStatus.value = "This shop name belongs to you"
        }
        feedback.value = if (saved) "Shop updated." else "Shop updated. Save again to keep details on this phone."
    } catch(cancelled: CancellationException) { throw cancelled } catch (error: Exception) {
        feedback.value = if (error is TokenApiError) error.message else "Could not reserve the name. Check your connection and try again."
        // After a 409 the revision is cleared, so the next publish is sent without
        // expectedRevision.
        if ((error as? TokenApiError)?.statusCode == 409) serverRevision.value = null
        if ((error as? TokenApiError)?.statusCode == 409 && name.value == candidate) { nameAvailable.value = false; nameStatus.value = feedback.value.orEmpty() }
    } finally { saving.value = false }
}

internal suspend fun setSitelinkEnabled(enabled: Boolean, revision: Long, context: Context, account: String, serverRevision: MutableState<Long?>, shopEnabled: MutableState<Boolean>, feedback: MutableState<String?>, checkRevision: MutableState<Int>, saving: MutableState<Boolean>) {
    try {
        val body = JSONObject().put("enabled", enabled).put("expectedRevision", revision)
        val result = tokenApi("/sitelink/shops/state", body, AccountSession.token(context), deviceId = AppDevice.id(context))
        // The result is dropped if another account signed in while the request ran.
        if (AccountSession.email(context) == account) {
            val settings = result.getJSONObject("settings")
            serverRevision.value = settings.getLong("revision")
            shopEnabled.value = settings.getBoolean("enabled")
            feedback.value = if (shopEnabled.value) "Sitelink is on." else "Sitelink is off. Paid orders continue."
        }
    } catch(cancelled: CancellationException) { throw cancelled } catch (error: Exception) {
        feedback.value = if (error is TokenApiError) error.message else "Could not confirm shop state. Reloading saved settings."
        // The revision is unknown after a failure; incrementing the counter changes its value
        // every time.
        serverRevision.value = null; checkRevision.value = checkRevision.value + 1
    } finally { saving.value = false }
}
