/*
 * Suspends until the next network-change signal arrives on the RemoteAccess channel.
 */
package com.draterex.app

internal suspend fun remoteAccessNetworkChangeWait() {
    RemoteAccess.networkChanges.receive()
}
