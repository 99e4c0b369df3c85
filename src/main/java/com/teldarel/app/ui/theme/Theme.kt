/*
 * Defines a fixed colour palette and one dark Material 3 colour scheme built from it, then wraps
 * the given content in MaterialTheme with that scheme. Outside edit mode it also paints the
 * hosting activity window's status and navigation bars with Ink after each successful composition,
 * so the system bars match the app background.
 */
package com.teldarel.app.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView

/**
 * Each colour is a packed ARGB value, and the leading FF byte makes all of these fully opaque.
 */
val Ink: Color = Color(0xFF050505)
val SurfaceDark: Color = Color(0xFF0E0E0F)
val SurfaceRaised: Color = Color(0xFF19191B)
val LmaoOrange: Color = Color(0xFFFF6A00)
val LmaoOrangeSoft: Color = Color(0xFFFF9447)
val Muted: Color = Color(0xFFA6A6AD)
val White: Color = Color(0xFFF8F7F5)

/**
 * Built with darkColorScheme, so any role not set here keeps the Material 3 dark default.
 */
private val LmaoColorScheme: ColorScheme = darkColorScheme(
    primary = LmaoOrange,
    onPrimary = Ink,
    secondary = LmaoOrangeSoft,
    background = Ink,
    onBackground = White,
    surface = SurfaceDark,
    onSurface = White,
    surfaceVariant = SurfaceRaised,
    onSurfaceVariant = Muted,
    error = Color(0xFFFF5B5B),
)

@Composable
fun TeldaRelTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val view = LocalView.current
    // Edit mode is true in layout previews, where the view's context is not an Activity and the
    // cast below would throw.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful recomposition, so the bar colours are reapplied
        // each time rather than set once.
        SideEffect {
            // The cast requires the view's context to be the Activity itself; a wrapped context
            // would throw ClassCastException here.
            val window = (view.context as Activity).window
            window.statusBarColor = Ink.toArgb()
            window.navigationBarColor = Ink.toArgb()
            // isNavigationBarContrastEnforced exists only from API 29 (Q). Turning it off stops
            // the system from drawing its own contrast scrim over the Ink navigation bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isNavigationBarContrastEnforced = false
            }
        }
    }

    MaterialTheme(
        colorScheme = LmaoColorScheme,
        content = content,
    )
}
