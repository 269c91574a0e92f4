/*
 * Decides, on each repeated update call, which idle message to show at that moment, using the
 * clock values passed in. A change of interaction time or a loss of eligibility resets the timers
 * and hides the message. Otherwise the first message appears after 30 s of idleness and stays 6 s,
 * and each later one follows 15 s after the previous one ends.
 */
package com.draterex.app

import java.util.ArrayDeque
import kotlin.random.Random

/**
 * Shows rotating motivational messages while the user stays idle. Every
 * message is shown once before any repeats, and a new round does not start
 * with the message shown last.
 */
class IdleMotivationPolicy(
    private val random: Random = Random.Default,
) {
    private var interaction: Long? = null
    private var idleSince: Long? = null
    private var shownAt: Long? = null
    private var current: String? = null
    private var previous: String? = null
    private var betweenMessages = false
    private val bag = ArrayDeque<String>()

    fun update(now: Long, eligible: Boolean, interactionAt: Long): String? {
        // The first call only records the time, so it is not taken as a new interaction.
        val newInteraction = interaction != null && interaction != interactionAt
        interaction = interactionAt
        if (!eligible || newInteraction) {
            idleSince = null
            shownAt = null
            current = null
            betweenMessages = false
            return null
        }
        if (idleSince == null) idleSince = now

        shownAt?.let { started ->
            if (now - started >= MESSAGE_DURATION_MS) {
                shownAt = null
                current = null
                // Restarting the idle clock here times the gap from the end of the message: shown
                // at 30000, hidden at 36000, next at 51000.
                idleSince = now
                betweenMessages = true
            }
        }
        if (current == null) {
            val delay = if (betweenMessages) BETWEEN_MESSAGES_MS else FIRST_MESSAGE_MS
            if (idleSince?.let { now - it >= delay } == true) {
                if (bag.isEmpty()) {
                    val shuffled = messages.shuffled(random).toMutableList()
                    // Moving a repeat to the back keeps the same message from showing twice in a
                    // row across rounds, and the bag and previous survive resets.
                    if (shuffled.first() == previous) shuffled.add(shuffled.removeAt(0))
                    bag.addAll(shuffled)
                }
                current = bag.removeFirst()
                previous = current
                shownAt = now
            }
        }
        return current
    }

    companion object {
        const val FIRST_MESSAGE_MS = 30_000L
        const val BETWEEN_MESSAGES_MS = 15_000L
        const val MESSAGE_DURATION_MS = 6_000L
        val messages = listOf(
            "Your hustle never stops. Neither does Bingwa Pilot.",
            "You built the hustle. We built the intelligence.",
            "One command. Endless possibilities.",
            "You focus on growth. We'll handle the clicks.",
            "Beyond automation. Beyond expectations."
        )
    }
}
