/*
 * Reports local network reachability in two ways: a sorted string of site-local addresses on
 * Wi-Fi, hotspot or Ethernet interfaces, and a Compose state. That state starts from
 * RelayInbox.online and is refreshed by default-network callbacks for as long as the composable
 * stays in composition.
 */
package com.draterex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate

/**
 * Any exception while enumerating interfaces yields an empty string, and sorting makes the result
 * independent of interface order.
 */
fun localConnectionRoute(): String = runCatching {
    // Names are matched case-insensitively by prefix, so wlan0 or ETH1 pass while rmnet0 does not.
    Collections.list(NetworkInterface.getNetworkInterfaces()).filter { it.isUp && !it.isLoopback && it.name.matches(Regex("(?i)(wlan|wifi|swlan|ap|eth).*")) }
        .flatMap { network -> Collections.list(network.inetAddresses).filter { it.isSiteLocalAddress }.map { "${network.name}:${it.hostAddress}" } }
        .sorted().joinToString("|")
}.getOrDefault("")

@Composable
fun rememberInternetAvailable(context: Context): State<Boolean> = produceState(RelayInbox.online(context), context) {
    val manager = context.getSystemService(ConnectivityManager::class.java)
    callbackFlow<Boolean> {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { trySend(RelayInbox.online(context)) }
            // A lost network sends false directly, without asking RelayInbox.online again.
            override fun onLost(network: Network) { trySend(false) }
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) { trySend(RelayInbox.online(context)) }
        }
        // If registration fails, only the initial value below is sent and nothing is unregistered
        // on close.
        val registered = runCatching { manager.registerDefaultNetworkCallback(callback) }.isSuccess
        trySend(RelayInbox.online(context))
        awaitClose { if (registered) runCatching { manager.unregisterNetworkCallback(callback) } }
    }.conflate().collect { value = it }
}
