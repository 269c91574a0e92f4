package com.draterex.app

import androidx.compose.runtime.DisposableEffectResult

// ============================================================================
// AdaptiveTrainingPage — alla chiusura ferma l'apprendimento adattivo se attivo.
// ============================================================================
class AdaptiveTrainingPageOnDispose : DisposableEffectResult {
    /**
     * Compose calls this when the owning DisposableEffect leaves composition or its keys change.
     */
    override fun dispose() {
        // Stops only while active, so an idle session is left untouched.
        if (AdaptiveLearning.active) AdaptiveLearning.stop()
    }
}
