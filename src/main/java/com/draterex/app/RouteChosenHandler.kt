/*
 * Records the route picked for one offer id in the shared route map, replacing any earlier choice,
 * and clears feedback.
 */
package com.draterex.app

import androidx.compose.runtime.MutableState

internal class RouteChosenHandler(
    private val id: String,
    private val routes: MutableState<Map<String, SitelinkRoute>>,
    private val feedback: MutableState<String?>
) : (SitelinkRoute) -> Unit {
    override fun invoke(route: SitelinkRoute) {
        routes.value = routes.value + (id to route)
        feedback.value = null
    }
}
