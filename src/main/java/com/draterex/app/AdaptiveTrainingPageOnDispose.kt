package com.draterex.app

import androidx.compose.runtime.DisposableEffectResult

// AdaptiveTrainingPage — on close, stops adaptive learning if it is running.
class AdaptiveTrainingPageOnDispose : DisposableEffectResult {
    /**
     * Compose calls this when the owning DisposableEffect leaves composition or its keys change.
     */
    override fun dispose() {
        // Stops only while active, so an idle session is left untouched.
        if (AdaptiveLearning.active) AdaptiveLearning.stop()
    }
}
