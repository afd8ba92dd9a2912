/*
 * Checks server status within three seconds, sends the user to login if inactive, and otherwise
 * reloads the active playlist unless cached data is at most six hours old. Cleanup always clears
 * the flags and leaves the splash screen.
 */
package com.example.ui

import android.util.Log
import com.example.database.PlaylistAccount
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun IPTVViewModel.backgroundSync(active: PlaylistAccount, hasCache: Boolean) {
    try {
        // A timeout yields null, which is treated as active.
        val isActive = withTimeoutOrNull(3000) { verificarStatusServidor() } ?: true
        if (!isActive) {
            _uiState.value = IPTVUiState.Error("Assinatura Vencida ou Pausada.")
            _currentScreen.value = Screen.LOGIN
        } else {
            // Check if data is already loaded from cache and if it's fresh (less than 6 hours)
            val now = System.currentTimeMillis()
            val sixHoursMs = 6 * 60 * 60 * 1000L
            val timeSinceLastUpdate = now - active.lastUpdated
            
            // Example: cache updated 2 hours ago skips the sync; with no cache it syncs at any
            // age.
            if (hasCache && timeSinceLastUpdate <= sixHoursMs) {
                // Use existing cache; no sync needed
                Log.d("IPTVViewModel", "Sync skipped. Cache is recent (${timeSinceLastUpdate / 1000}s old)")
            } else {
                _isSyncing.value = true
                Log.d("IPTVViewModel", "Sync required. Time since last update: ${timeSinceLastUpdate / 1000}s")
                
                // A false result leaves the UI state unchanged.
                if (repository.loadActivePlaylist(isBackgroundSync = true)) {
                    refreshContents()
                    _uiState.value = IPTVUiState.Success
                }
            }
        }
    } catch (e: Exception) {
        Log.e("IPTVViewModel", "Background sync failed", e)
    } finally {
        _isSyncing.value = false
        _isLoadingApp.value = false
        // Runs even after an exception; the splash resolves to HOME only when channels are loaded.
        if (_currentScreen.value == Screen.SPLASH) {
            _currentScreen.value = if (repository.channels.isNotEmpty()) Screen.HOME else Screen.LOGIN
        }
    }
}
