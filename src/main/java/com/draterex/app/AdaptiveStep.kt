package com.draterex.app

// AdaptiveStep — data for one step of an adaptive scenario.
//
// kind    — family of the step
// prompt  — text of the step
// label   — short label
// reply   — reply that goes with it
data class AdaptiveStep(
    val kind: String,
    val prompt: String,
    val label: String,
    val reply: String
)
