/*
 * Draws a small status glyph for a transaction status string, tinted with the colour from
 * TransactionColors.accent and labelled with the raw status for accessibility. The status picks
 * one shape: most branches need an exact match, one needs the prefix "Queued" and one the suffix
 * "USSD started". Any unmatched status gets a clock face.
 */
package com.draterex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun TransactionStatusIcon(status: String) {
    val accent = TransactionColors.accent(status)
    Canvas(
        Modifier.size(26.dp).semantics {
            contentDescription = "Transaction status: $status"
        },
    ) {
        // Icons are drawn on a 24-unit grid scaled to the canvas width.
        val s = size.width / 24f
        // The stroke scales with the grid, so it is always 2.2 units. For example, a 52px-wide
        // canvas gives s ≈ 2.17 and a stroke of about 4.77px.
        val stroke = 2.2f * s
        fun point(x: Float, y: Float) = Offset(x * s, y * s)
        fun line(x: Float, y: Float, x2: Float, y2: Float) = drawLine(accent, point(x, y), point(x2, y2), stroke, cap = StrokeCap.Round)
        // The first matching branch wins, so a status such as "Queued, USSD started" gets the
        // queued arrows, not the play triangle.
        when {
            status == "Fulfilled" -> {
                line(4f, 12f, 9f, 17f)
                line(9f, 17f, 20f, 6f)
            }
            status == "Failed" -> {
                line(6f, 6f, 18f, 18f)
                line(18f, 6f, 6f, 18f)
            }
            status == "Awaiting verification" -> {
                drawCircle(accent, 6.5f * s, point(10f, 10f), style = Stroke(stroke))
                line(15f, 15f, 21f, 21f)
            }
            status.startsWith("Queued") -> {
                drawArc(accent, 210f, 150f, false, point(4f, 4f), Size(16f * s, 16f * s), style = Stroke(stroke, cap = StrokeCap.Round))
                drawArc(accent, 30f, 150f, false, point(4f, 4f), Size(16f * s, 16f * s), style = Stroke(stroke, cap = StrokeCap.Round))
                line(20f, 7f, 20f, 12f)
                line(20f, 12f, 15f, 12f)
                line(4f, 17f, 4f, 12f)
                line(4f, 12f, 9f, 12f)
            }
            status.endsWith("USSD started") -> {
                // No style is given, so this right-pointing triangle is filled rather than
                // stroked.
                drawPath(Path().apply { moveTo(8f * s, 5f * s); lineTo(20f * s, 12f * s); lineTo(8f * s, 19f * s); close() }, accent)
            }
            status == "Unavailable" -> line(5f, 12f, 19f, 12f)
            status == "Engage customer" -> {
                drawPath(
                    Path().apply {
                        moveTo(4f * s, 4f * s); lineTo(20f * s, 4f * s); lineTo(20f * s, 16f * s); lineTo(10f * s, 16f * s); lineTo(4f * s, 21f * s); close()
                    },
                    accent,
                    style = Stroke(stroke, cap = StrokeCap.Round),
                )
                line(8f, 9f, 16f, 9f)
            }
            status == "Top-up" -> {
                line(5f, 12f, 19f, 12f)
                line(12f, 5f, 12f, 19f)
            }
            else -> {
                // The fallback glyph is a circle of radius 9 centred on the grid, with two hands.
                drawCircle(accent, 9f * s, point(12f, 12f), style = Stroke(stroke))
                line(12f, 7f, 12f, 12f)
                line(12f, 12f, 16f, 14f)
            }
        }
    }
}
