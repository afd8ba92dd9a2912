/*
 * Builds the Xtream player API request for the movie catalogue. Every entry the parser appends to
 * the local list is what the function returns.
 */
package com.example.network

import android.util.JsonReader
import com.example.database.PlaylistAccount
import com.example.model.IPTVChannel

suspend fun IPTVRepository.loadVodStreams(baseUrl: String, user: String, pass: String, acc: PlaylistAccount): List<IPTVChannel> {
    val list = mutableListOf<IPTVChannel>()
    val url = "$baseUrl/player_api.php?username=$user&password=$pass&action=get_vod_streams"
    // The lambda gets the JsonReader and passes "MOVIE", the account and the shared list along
    // with an empty list.
    fetchAndParseJson(url) { reader: JsonReader ->
        parseXtreamStreamsToList(reader, "MOVIE", acc, list, emptyList())
    }
    return list
}
