/*
 * Wraps content in a dark Material 3 theme with the caller's accent as primary, white text on
 * primary, and MatteBlack as both background and surface.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val MatteBlack = Color(0xFF121212)

@Composable
fun MyApplicationTheme(accentColor: Color, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = accentColor, onPrimary = Color.White, background = MatteBlack, surface = MatteBlack),
        content = content
    )
}
