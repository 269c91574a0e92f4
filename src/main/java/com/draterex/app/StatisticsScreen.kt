/*
 * Shows a sales statistics screen. A chip row picks a reporting period, and the summary for that
 * period is computed off the main thread. It is rendered as money rows, a seven-day bar chart and
 * per-offer totals. The selected period, the current date and the sales history revision together
 * key the background calculation, so a change to any of them replaces the figures shown. Money
 * values arrive as whole cents and are shown as shillings with two decimals.
 */
package com.draterex.app

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun StatisticsScreen(
    sales: List<Sale>,
    modifier: Modifier = Modifier,
) {
    // The chip label text itself is the period value handed to loadStats, and "Today" is the
    // selection on first composition.
    var period by remember { mutableStateOf("Today") }
    val context = LocalContext.current
    // Re-reads the date once a minute so that relative periods move forward after midnight. The
    // loop ends when the screen leaves composition, because produceState cancels its coroutine
    // then.
    val today by produceState(initialValue = LocalDate.now()) {
        while (true) {
            delay(60_000)
            value = LocalDate.now()
        }
    }
    // The revision rather than the list is the key, so the stats are recalculated when the history
    // revision changes.
    val revision = sales.historyRevision
    // Starts as null. While a new calculation runs, the previous result stays on screen. Each key
    // change cancels the running load and starts another on the Default dispatcher.
    val stats by produceState<Stats?>(null, revision, period, today) {
        value = withContext(Dispatchers.Default) { context.loadStats(period, today) }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text("Statistics", style = MaterialTheme.typography.headlineSmall) }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val periods = listOf(
                    "Today",
                    "Yesterday",
                    "Last 7 days",
                    "Last 30 days",
                    "All dates",
                )
                items(periods) { item ->
                    FilterChip(
                        selected = item == period,
                        onClick = { period = item },
                        label = { Text(item) },
                    )
                }
            }
        }

        // Copied to a local so the smart cast to non-null holds inside the item lambdas.
        val selectedStats = stats
        if (selectedStats == null) {
            item { Text("Calculating statistics\u2026") }
        } else {
            item {
                StatRow(
                    "Total sales \u00b7 Airtime cost",
                    statisticsMoney(selectedStats.cost),
                )
            }
            item { StatRow("Total money received", statisticsMoney(selectedStats.received)) }
            // The margin is derived here rather than loaded. For example, received 15000 and cost
            // 12000 cents show Ksh 30.00.
            item { StatRow("Margin", statisticsMoney(selectedStats.received - selectedStats.cost)) }
            item { StatRow("Commission", statisticsMoney(selectedStats.commission)) }
            item { WeeklyStatisticsGraph(selectedStats) }
            item { Text("Offers total", fontWeight = FontWeight.Bold) }
            if (selectedStats.offers.isEmpty()) {
                item { Text("No sales in this period.") }
            }
            // Offer names serve as lazy list keys, so they must not repeat within one result.
            items(selectedStats.offers, key = { it.name }) { offer ->
                StatRow(offer.name, statisticsMoney(offer.cost))
            }
        }
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, modifier = Modifier.weight(1f))
            Text(value, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Scale 2 places the decimal point two digits from the right: 12345 becomes Ksh 123.45 and -50
 * becomes Ksh -0.50.
 */
private fun statisticsMoney(value: Long): String =
    "Ksh ${BigDecimal.valueOf(value, 2).toPlainString()}"

@Composable
private fun WeeklyStatisticsGraph(stats: Stats) {
    val barColor = BingwaColors.mint
    val labelColor = MaterialTheme.colorScheme.onSurface

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Daily sales totals", fontWeight = FontWeight.Bold)
            Canvas(Modifier.fillMaxWidth().height(200.dp)) {
                val leftPadding = 48.dp.toPx()
                val bottomPadding = 28.dp.toPx()
                val topPadding = 12.dp.toPx()
                val chartHeight = size.height - topPadding - bottomPadding
                // The axis top is the largest daily cost, but never below 100 cents. This keeps an
                // empty or all-zero week from dividing by zero.
                val maxValue = maxOf(100L, stats.dailyCost.maxOrNull() ?: 0L).toFloat()
                // Compose colour channels are floats from 0 to 1, so each one is scaled to 0..255
                // for the platform Paint.
                val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = 10.dp.toPx()
                    color = android.graphics.Color.argb(
                        (labelColor.alpha * 255).toInt(),
                        (labelColor.red * 255).toInt(),
                        (labelColor.green * 255).toInt(),
                        (labelColor.blue * 255).toInt(),
                    )
                }
                val nativeCanvas = drawContext.canvas.nativeCanvas

                // Draws five gridlines at 0, 1/4, 1/2, 3/4 and the full chart height, counted up
                // from the bottom. With a maximum of 40000 cents, the labels read 0, 100, 200, 300
                // and 400.
                repeat(5) { step ->
                    val y = topPadding + chartHeight - (chartHeight * step / 4f)
                    drawLine(
                        labelColor.copy(alpha = .15f),
                        Offset(leftPadding, y),
                        Offset(size.width, y),
                    )
                    // Costs are in cents; the axis shows whole shillings.
                    nativeCanvas.drawText(
                        String.format(Locale.getDefault(), "%.0f", step * maxValue / 400f),
                        0f,
                        y,
                        axisPaint,
                    )
                }

                val groupWidth = (size.width - leftPadding) / 7f
                val costWidth = groupWidth * 0.5f

                // Each of the seven day slots gets a bar half the slot's width, inset by a quarter
                // on each side so it is centred. A day equal to maxValue reaches the top gridline.
                // dailyCost and days must each hold at least seven entries.
                repeat(7) { index ->
                    val left = leftPadding + index * groupWidth + groupWidth * 0.25f
                    val costHeight = chartHeight * stats.dailyCost[index] / maxValue
                    drawRect(
                        barColor,
                        Offset(left, topPadding + chartHeight - costHeight),
                        Size(costWidth, costHeight),
                    )
                    // Dates show as the day and short month, such as 5 Mar, using the default
                    // locale's month names.
                    val label = stats.days[index].format(DateTimeFormatter.ofPattern("d MMM"))
                    axisPaint.textAlign = Paint.Align.CENTER
                    nativeCanvas.drawText(
                        label,
                        leftPadding + groupWidth * (index + .5f),
                        size.height - 6.dp.toPx(),
                        axisPaint,
                    )
                    // Restores the left alignment that the axis labels, drawn from x = 0, are laid
                    // out with.
                    axisPaint.textAlign = Paint.Align.LEFT
                }
            }
            Text("Airtime cost \u00b7 Ksh", style = MaterialTheme.typography.labelSmall)
        }
    }
}
