/*
 * Fills a Box with a vertical gradient of three stops that ends in black, then places the caller's
 * content inside it with BoxScope, so every screen that uses it gets the same backdrop.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.example.ui.theme.MatteBlack

@Composable
fun PremiumBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier.background(Brush.verticalGradient(listOf(Color(0xFF1E1E24), MatteBlack, Color.Black))), content = content)
}
