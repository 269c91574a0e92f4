/*
 * Wraps a suspending close of the Material drawer as a callable action.
 */
package com.draterex.app

import androidx.compose.material3.DrawerState

class CloseDrawer(private val drawer: DrawerState) {
    suspend operator fun invoke() = drawer.close()
}
