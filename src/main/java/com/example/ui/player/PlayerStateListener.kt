/*
 * Player listener that copies ExoPlayer's playback state, playing flag and errors into Compose
 * states. It fetches the duration once the player reports ready.
 */
package com.example.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerStateListener(
    private val player: ExoPlayer,
    private val playbackStateState: MutableState<Int>,
    private val totalDurationState: MutableState<Long>,
    private val isPlayingState: MutableState<Boolean>,
    private val playbackErrorState: MutableState<String?>
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        playbackStateState.value = state
        // Duration is read only in STATE_READY, because before that the player may report
        // C.TIME_UNSET.
        if (state == Player.STATE_READY) {
            totalDurationState.value = player.duration
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onPlayerError(error: PlaybackException) {
        // The error details are dropped, and every failure sets the same fixed message.
        playbackErrorState.value = "Erro ao reproduzir vídeo. Tente novamente mais tarde."
    }
}
