/*
 * Wraps a suspending open of the Material drawer as a callable action.
 */
package com.draterex.app

import androidx.compose.material3.DrawerState

class OpenDrawer(private val drawer: DrawerState) {
    suspend operator fun invoke() = drawer.open()
}
