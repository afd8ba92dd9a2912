/*
 * Suspend step that asks its requester for focus when the channel list is showing in TV layout.
 * Any exception that request throws is dropped.
 */
package com.example.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

class ChannelListFocusRequest(
    private val deviceLayoutMode: String,
    private val channelListFocusRequester: FocusRequester,
    private val showChannelsListState: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The delegate reads the state's value once, for the condition below.
        val showList by showChannelsListState
        if (showList && deviceLayoutMode == "TV") {
            try {
                channelListFocusRequester.requestFocus()
            } catch (e: Exception) {
                // ignore
            }
        }
    }
}
