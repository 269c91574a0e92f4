/*
 * Draws a navigation icon as a bold text symbol centred in a fixed 64 by 36 dp box. When selected,
 * the box gets a rounded action-coloured fill and the symbol uses the action text colour;
 * otherwise there is no fill and the symbol is muted.
 */
package com.draterex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DashboardNavIcon(symbol: String, selected: Boolean) {
    val modifier = Modifier
        .size(width = 64.dp, height = 36.dp)
        .then(if (selected) Modifier.background(BingwaColors.ActionFill, RoundedCornerShape(24.dp)) else Modifier)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = symbol,
            color = if (selected) BingwaColors.ActionText else BingwaColors.muted,
            fontWeight = FontWeight.Bold,
            fontSize = 27.sp
        )
    }
}
