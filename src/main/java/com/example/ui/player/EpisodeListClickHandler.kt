/*
 * Click callback for an episode list item that hands its channel to the change callback and then
 * closes the channel list.
 */
package com.example.ui.player

import androidx.compose.runtime.MutableState

import com.example.model.IPTVChannel

class EpisodeListClickHandler(
    private val onChannelChange: (IPTVChannel) -> Unit,
    private val channel: IPTVChannel,
    private val showChannelsListState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        onChannelChange(channel)
        showChannelsListState.value = false
    }
}
