/*
 * Defines fixed colors for the app's dark theme and a Material 3 dark ColorScheme built from them.
 * The named colors are reused in scheme roles, so UI code that uses them directly matches themed
 * components.
 */
package com.draterex.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

internal object DarkPalette {
    val Mint = Color(0xFF00E69D)
    val Blue = Color(0xFF0085FF)
    val Muted = Color(0xFFAFBDCC)
    val Divider = Color(0xFF28384D)
    /**
     * Background also serves as the on-color for primary, secondary and tertiary content and for
     * inverseOnSurface, and it is reused as surfaceDim.
     */
    val Background = Color(0xFF070A10)
    val Panel = Color(0xFF111820)
    val Text = Color(0xFFF2F6FA)
    val SuccessCard = Color(0xFF0B3026)
    val TokenCard = Color(0xFF102A50)
    val FailureCard = Color(0xFF3B1D2B)
    val Error = Color(0xFFFFAAB8)

    /**
     * Secondary and tertiary share Blue, tertiaryContainer reuses TokenCard, errorContainer reuses
     * FailureCard, and surfaceContainer equals surface.
     */
    val Scheme: ColorScheme = darkColorScheme(
        primary = Mint,
        onPrimary = Background,
        primaryContainer = Color(0xFF10382C),
        onPrimaryContainer = Color(0xFFC2FFE5),
        inversePrimary = Color(0xFF007D55),
        secondary = Blue,
        onSecondary = Background,
        secondaryContainer = Color(0xFF102C4F),
        onSecondaryContainer = Color(0xFFD9E9FF),
        tertiary = Blue,
        onTertiary = Background,
        tertiaryContainer = TokenCard,
        onTertiaryContainer = Color(0xFFD9E9FF),
        background = Background,
        onBackground = Text,
        surface = Panel,
        onSurface = Text,
        surfaceVariant = Color(0xFF1D2A39),
        onSurfaceVariant = Muted,
        surfaceTint = Mint,
        inverseSurface = Text,
        inverseOnSurface = Background,
        error = Error,
        onError = Color(0xFF590D25),
        errorContainer = FailureCard,
        onErrorContainer = Color(0xFFFFD9DF),
        outline = Color(0xFF7D91AA),
        outlineVariant = Divider,
        surfaceBright = Color(0xFF2D3D51),
        surfaceContainer = Panel,
        surfaceContainerHigh = Color(0xFF1B2939),
        surfaceContainerHighest = Color(0xFF26374B),
        surfaceContainerLow = Color(0xFF141E29),
        surfaceContainerLowest = Color(0xFF0B1017),
        surfaceDim = Background,
    )

}
