/*
 * Opens the given drawer, suspending until DrawerState.open returns.
 */
package com.draterex.app

import androidx.compose.material3.DrawerState

suspend fun openDrawerOnce(drawer: DrawerState) {
    drawer.open()
}
