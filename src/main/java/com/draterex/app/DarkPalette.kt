package com.draterex.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

internal object DarkPalette {
    /**
     * Each value is a packed 0xAARRGGBB long, as Color(Long) expects.
     */
    val Mint = Color(4278249117)
    val Blue = Color(4278224383)
    val Muted = Color(4289707468)
    val Divider = Color(4280825933)
    val Background = Color(4278651408)
    val Panel = Color(4279310368)
    val Text = Color(4294113018)
    val SuccessCard = Color(4278923302)
    val TokenCard = Color(4279249488)
    val FailureCard = Color(4282064171)
    val Error = Color(4294945464)

    /**
     * The named colours are reused across roles. Text on primary, secondary and tertiary uses the
     * background colour. The default container and the surface both use the panel colour.
     * surfaceDim equals the background, and the tertiary container is the token card colour.
     */
    val Scheme: ColorScheme = darkColorScheme(
        primary = Mint,
        onPrimary = Background,
        primaryContainer = Color(4279253036),
        onPrimaryContainer = Color(4290969573),
        inversePrimary = Color(4278222165),
        secondary = Blue,
        onSecondary = Background,
        secondaryContainer = Color(4279249999),
        onSecondaryContainer = Color(4292471295),
        tertiary = Blue,
        onTertiary = Background,
        tertiaryContainer = TokenCard,
        onTertiaryContainer = Color(4292471295),
        background = Background,
        onBackground = Text,
        surface = Panel,
        onSurface = Text,
        surfaceVariant = Color(4280101433),
        onSurfaceVariant = Muted,
        surfaceTint = Mint,
        inverseSurface = Text,
        inverseOnSurface = Background,
        error = Error,
        onError = Color(4284026149),
        errorContainer = FailureCard,
        onErrorContainer = Color(4294957535),
        outline = Color(4286419370),
        outlineVariant = Divider,
        surfaceBright = Color(4281154897),
        surfaceContainer = Panel,
        surfaceContainerHigh = Color(4279970105),
        surfaceContainerHighest = Color(4280694603),
        surfaceContainerLow = Color(4279508521),
        surfaceContainerLowest = Color(4278915095),
        surfaceDim = Background,
    )

}
