/*
 * Waits 12 seconds and, if loading is still flagged, hides the splash itself, picking HOME when
 * channels exist and LOGIN otherwise.
 */
package com.example.ui

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun IPTVViewModel.loadingTimeout() {
    delay(12000) // 12 seconds threshold for the splash screen
    if (_isLoadingApp.value) {
        Log.w("IPTVViewModel", "Loading timeout reached, forcing splash hide")
        _isLoadingApp.value = false
        if (_currentScreen.value == Screen.SPLASH) {
            _currentScreen.value = if (repository.channels.isNotEmpty()) Screen.HOME else Screen.LOGIN
        }
    }
}
