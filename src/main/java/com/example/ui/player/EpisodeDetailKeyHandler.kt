/*
 * Key callback for an episode detail entry. When the center or Enter key is released, it selects
 * the channel, hides the list and, in TV layout only, requests focus. It returns true only for
 * those keys.
 */
package com.example.ui.player

import android.view.KeyEvent as AndroidKeyEvent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import com.example.model.IPTVChannel

class EpisodeDetailKeyHandler(
    private val onChannelChange: (IPTVChannel) -> Unit,
    private val channel: IPTVChannel,
    private val deviceLayoutMode: String,
    private val focusRequester: FocusRequester,
    private val showChannelsListState: MutableState<Boolean>
) : Function1<KeyEvent, Boolean> {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Both KeyDown and KeyUp arrive here, and matching only KeyUp fires one change per press.
        if (keyEvent.type == KeyEventType.KeyUp && (keyEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER || keyEvent.nativeKeyEvent.keyCode == AndroidKeyEvent.KEYCODE_ENTER)) {
            onChannelChange(channel)
            showChannelsListState.value = false
            if (deviceLayoutMode == "TV") {
                // A requester not yet attached to a node can throw; the exception is swallowed, so
                // the key is still consumed.
                try {
                    focusRequester.requestFocus()
                } catch (e: Exception) {
                    // ignore
                }
            }
            return true
        }
        return false
    }
}
