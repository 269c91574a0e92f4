/*
 * BingwaColors combines fixed colors with composable getters that look up
 * MaterialTheme.colorScheme when read, so those getters follow whichever scheme the enclosing
 * theme provides. The light-mode flag comes from LocalLightMode, and successCard is the only
 * getter that picks its color from that flag.
 */
package com.draterex.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * App-wide colors. Dark mode uses [DarkPalette]; light mode uses [LightScheme].
 * Most accessors read the current Material color scheme.
 */
object BingwaColors {
    /**
     * Plain property, evaluated once when the object is initialized, so it stays
     * DarkPalette.Scheme even in light mode.
     */
    val Scheme = DarkPalette.Scheme

    /** Material colorScheme used in light mode. */
    val LightScheme = lightColorScheme(
        primary = Color(0xFF007E56),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFD2F4ED),
        onPrimaryContainer = Color(0xFF003D36),
        secondary = Color(0xFF006BC7),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFDBEAFE),
        onSecondaryContainer = Color(0xFF082E59),
        tertiary = Color(0xFF006BC7),
        onTertiary = Color.White,
        tertiaryContainer = Color(0xFFDEEFF9),
        onTertiaryContainer = Color(0xFF123E57),
        error = Color(0xFFA52848),
        onError = Color.White,
        errorContainer = Color(0xFFFFE5EB),
        onErrorContainer = Color(0xFF65132D),
        background = Color(0xFFF4FAFA),
        onBackground = Color(0xFF070A10),
        surface = Color.White,
        onSurface = Color(0xFF070A10),
        surfaceVariant = Color(0xFFE4F0F0),
        onSurfaceVariant = Color(0xFF45636D),
        surfaceTint = Color(0xFF007E56),
        outline = Color(0xFF63848C),
        outlineVariant = Color(0xFFBCD8D9),
        inverseSurface = Color(0xFF1B2939),
        inverseOnSurface = Color(0xFFF2F6FA),
        inversePrimary = Color(0xFF00E69D),
        surfaceDim = Color(0xFFE3EEEE),
        surfaceBright = Color.White,
        surfaceContainerLowest = Color.White,
        surfaceContainerLow = Color(0xFFF0F8F7),
        surfaceContainer = Color(0xFFF8FCFC),
        surfaceContainerHigh = Color(0xFFEAF4F3),
        surfaceContainerHighest = Color(0xFFE0EFED),
    )
    /**
     * Fixed colors, identical in both modes. ActionFill has the same value as
     * LightScheme.inversePrimary.
     */
    val ActionFill = Color(0xFF00E69D)
    val ActionText = Color(0xFF070A10)

    // ── Theme helpers ────────────────────────────────────────────────────
    // Helper accessors so composables read the right palette automatically.
    // `isLight` is read via a CompositionLocal.
    val isLight: Boolean @Composable get() = LocalLightMode.current

    /**
     * Each getter looks up the scheme at read time, so it must be read during composition. For
     * example, with LightScheme installed, mint resolves to 0xFF007E56.
     */
    val mint: Color @Composable get() = MaterialTheme.colorScheme.primary
    /**
     * In LightScheme, tertiary and secondary are both 0xFF006BC7, so blue equals secondary in
     * light mode.
     */
    val blue: Color @Composable get() = MaterialTheme.colorScheme.tertiary
    val muted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val divider: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
    val background: Color @Composable get() = MaterialTheme.colorScheme.background
    val panel: Color @Composable get() = MaterialTheme.colorScheme.surface
    val text: Color @Composable get() = MaterialTheme.colorScheme.onSurface

    // The success card gets an explicit tint per mode.
    val successCard: Color @Composable get() = if (isLight)
        /**
         * This branch depends on LocalLightMode, not on the scheme actually installed. Light mode
         * gets this literal color, and dark mode gets DarkPalette.SuccessCard.
         */
        Color(0xFFDCF7EF)
    else
        DarkPalette.SuccessCard
    /**
     * Card backgrounds use container slots. For example, under LightScheme, failureCard is
     * 0xFFFFE5EB and error is 0xFFA52848.
     */
    val tokenCard: Color @Composable get() = MaterialTheme.colorScheme.tertiaryContainer
    val failureCard: Color @Composable get() = MaterialTheme.colorScheme.errorContainer
    val error: Color @Composable get() = MaterialTheme.colorScheme.error
}
