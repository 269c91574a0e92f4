/*
 * Decides whether a learned profile can replay a USSD code. The template must equal the trimmed
 * code, and there must be one step per planned reply. Each step needs a known kind, bounded
 * lengths and a matching reply, and menu steps need a label.
 */
package com.draterex.app

data class AdaptiveProfile(
    val enabled: Boolean = false,
    val template: String = "",
    val steps: List<AdaptiveStep> = emptyList()
) {
    fun ready(code: String): Boolean {
        val planned = UssdTemplatePlan.from(code, AdaptiveMenu.SAMPLE) ?: return false
        return template == code.trim() &&
            steps.size == planned.replies.size &&
            steps.isNotEmpty() &&
            steps.zip(planned.replies).all { (step, reply) ->
                step.kind in setOf("menu", "phone", "literal") &&
                    step.prompt.length <= 6000 &&
                    step.label.length <= 2000 &&
                    (if (step.kind == "phone") step.reply == "BN" && reply == AdaptiveMenu.SAMPLE else step.reply == reply) &&
                    (step.kind != "menu" || step.label.isNotBlank())
            }
    }
}
