/*
 * Picks an accent and a card background colour for a status string. BingwaColors.isLight chooses
 * between light and dark palettes. Both functions are composable, so they can only be called from
 * composable code.
 */
package com.draterex.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object TransactionColors {

    @Composable
    fun accent(status: String): Color = when {
        // Checked first, so the three unavailable-offer statuses get the muted accent instead of
        // the fallback colour.
        TransactionCategories.unavailableAmount(status) -> BingwaColors.muted
        // Matches by prefix, so any status beginning with Queued shares this colour.
        status.startsWith("Queued") -> if (BingwaColors.isLight) Color(0xFF995100) else Color(0xFFFFA64D)
        status == "Awaiting verification" -> if (BingwaColors.isLight) Color(0xFF006F74) else Color(0xFF88DCD5)
        status == "Engage customer" ->
            if (BingwaColors.isLight) Color(0xFF75419A) else Color(0xFFCF9FFF)
        status == "Unavailable" -> BingwaColors.muted
        status == "Top-up linked" -> if (BingwaColors.isLight) Color(0xFF633C99) else Color(0xFFDBBBFF)
        status == "Fulfilled" -> BingwaColors.mint
        status == "Failed" -> BingwaColors.error
        status == "Scheduled" || status == "Auto rescheduled" -> BingwaColors.blue
        else -> if (BingwaColors.isLight) Color(0xFF806000) else Color(0xFFFFD56A)
    }

    @Composable
    fun background(status: String): Color {
        // The unavailable-offer statuses reuse the plain Unavailable colours by recursing once.
        // Unavailable itself fails unavailableAmount, so the recursion stops.
        if (TransactionCategories.unavailableAmount(status)) {
            return background("Unavailable")
        }
        return if (BingwaColors.isLight) when {
            status.startsWith("Queued") -> Color(0xFFFFF0DA)
            status == "Awaiting verification" -> Color(0xFFDDF3F2)
            status == "Engage customer" -> Color(0xFFF2E8FA)
            status == "Unavailable" -> Color(0xFFE8EFF0)
            status == "Top-up linked" -> Color(0xFFF2E9FF)
            status == "Fulfilled" -> BingwaColors.successCard
            status == "Failed" -> BingwaColors.failureCard
            status == "Scheduled" || status == "Auto rescheduled" -> BingwaColors.tokenCard
            else -> Color(0xFFFFF4D5)
        } else when {
            status.startsWith("Queued") -> Color(0xFF3D281B)
            status == "Awaiting verification" -> Color(0xFF102A40)
            status == "Engage customer" -> Color(0xFF302040)
            status == "Unavailable" -> Color(0xFF272C35)
            status == "Top-up linked" -> Color(0xFF302445)
            status == "Fulfilled" -> BingwaColors.successCard
            status == "Scheduled" || status == "Auto rescheduled" -> BingwaColors.tokenCard
            status == "Failed" -> Color(0xFF371A27)
            else -> Color(0xFF342D17)
        }
    }
}
