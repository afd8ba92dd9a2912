/*
 * Requests an account's live streams from the Xtream player API and returns the channels that the
 * parser collects.
 */
package com.example.network

import com.example.database.PlaylistAccount
import com.example.model.IPTVChannel

internal class LoadXtreamLiveJob(private val repository: IPTVRepository, private val baseUrl: String, private val user: String, private val pass: String, private val acc: PlaylistAccount) {
    suspend operator fun invoke(): List<IPTVChannel> {
        val list = ArrayList<IPTVChannel>()
        // The parser receives LIVE, acc and list, with an empty list as the final argument.
        repository.fetchAndParseJson("$baseUrl/player_api.php?username=$user&password=$pass&action=get_live_streams") { reader -> repository.parseXtreamStreamsToList(reader, "LIVE", acc, list, emptyList()) }
        return list
    }
}
