package com.draterex.app

// ----------------------------------------------------------------------------
// AdaptiveStep — struttura dati per uno step di uno scenario adattivo.
//
// kind    — famiglia dello step
// prompt  — frase dello step
// label   — etichetta breve
// reply   — risposta associata
// ----------------------------------------------------------------------------
data class AdaptiveStep(
    val kind: String,
    val prompt: String,
    val label: String,
    val reply: String
)
