/*
 * Same open action as OpenDrawer: suspends while the given drawer opens.
 */
package com.draterex.app

import androidx.compose.material3.DrawerState

class OpenDrawerAlt(private val drawer: DrawerState) {
    suspend operator fun invoke() = drawer.open()
}
