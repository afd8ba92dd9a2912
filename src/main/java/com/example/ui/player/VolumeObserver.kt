/*
 * Content observer that, on each change notification, recomputes music volume as a fraction of
 * maxVolume and updates the volume and mute states.
 */
package com.example.ui.player

import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

class VolumeObserver(
    private val audioManager: AudioManager,
    private val maxVolume: Float,
    private val currentVolumeState: MutableFloatState,
    private val isMutedState: MutableState<Boolean>,
    handler: Handler
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        val newVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / maxVolume
        // Changes of 0.01 or less are ignored. For example, with maxVolume 15 one step is about
        // 0.067, so each step passes.
        if (kotlin.math.abs(newVol - currentVolumeState.floatValue) > 0.01f) {
            currentVolumeState.floatValue = newVol
            isMutedState.value = (newVol == 0f)
        }
    }
}
