/*
 * Holds ready-made composable content lambdas for the player screen: button labels, icons and one
 * list spacer, each stored as a val so callers pass them straight into content slots. The lambda
 * receiver types decide where each fits: RowScope lambdas match Button-style content, plain
 * lambdas match icon-button slots, and the LazyItemScope lambda matches a lazy list item. No state
 * is shared. Icons tinted with colorScheme.primary take that colour from the MaterialTheme around
 * the call site.
 */
package com.example.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.FastRewind
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.List
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each lambda is built once when the object initialises, so every caller and recomposition gets
 * the same instance.
 */
object CustomIPTVPlayerComposables {

    // --- BUTTON TEXTS ---
    val cancelButton: @Composable RowScope.() -> Unit = { Text("Cancelar", color = Color.White) }
    /**
     * Black bold text, unlike cancelButton's white regular label.
     */
    val watchNowButton: @Composable RowScope.() -> Unit = { Text("Assistir Agora", color = Color.Black, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    val tryAgainButtonText: @Composable RowScope.() -> Unit = { Text("Tentar Novamente", color = Color.Black, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) }
    /**
     * The RowScope caller lays these out left to right: icon, an 8dp gap, then the label.
     */
    val channelsButton: @Composable RowScope.() -> Unit = { 
        Icon(Icons.Rounded.List, contentDescription = "Canais", tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text("Canais", color = Color.White, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold) 
    }

    // --- ICONS ---
    val unlockIcon: @Composable () -> Unit = { 
        Icon(Icons.Filled.LockOpen, contentDescription = "Desbloquear", modifier = Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary) 
    }
    /**
     * At 28dp, as with unlockIcon, this is larger than the Icon default of 24dp.
     */
    val backIcon: @Composable () -> Unit = { 
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Voltar", modifier = Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary) 
    }
    /**
     * No size modifier, so Icon's default 24dp applies.
     */
    val lockIcon: @Composable () -> Unit = { 
        Icon(Icons.Rounded.Lock, contentDescription = "Bloquear Tela", tint = Color.White) 
    }
    /**
     * The 15-second amount exists only in the description; how far playback seeks is up to the
     * click handler.
     */
    val rewind15Icon: @Composable () -> Unit = { 
        Icon(Icons.Rounded.FastRewind, contentDescription = "Voltar 15s", modifier = Modifier.size(32.dp), tint = Color.White) 
    }
    val forward15Icon: @Composable () -> Unit = { 
        Icon(Icons.Rounded.FastForward, contentDescription = "Avançar 15s", modifier = Modifier.size(32.dp), tint = Color.White) 
    }
    val fullscreenIcon: @Composable () -> Unit = { 
        Icon(Icons.Rounded.Fullscreen, contentDescription = "Tela Cheia", tint = Color.White) 
    }
    /**
     * Its RowScope receiver means it fits only RowScope slots, unlike closeIconLightGray.
     */
    val closeIcon: @Composable RowScope.() -> Unit = { 
        Icon(Icons.Rounded.Close, contentDescription = "Fechar", tint = Color.White) 
    }
    /**
     * A 14dp light-gray variant of closeIcon.
     */
    val closeIconLightGray: @Composable () -> Unit = { 
        Icon(Icons.Rounded.Close, contentDescription = "Fechar", modifier = Modifier.size(14.dp), tint = Color.LightGray) 
    }
    
    // --- LAYOUT ---
    val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.width(16.dp)) }
}
