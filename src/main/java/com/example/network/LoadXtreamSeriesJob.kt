/*
 * Requests the series list from the Xtream player API and returns the entries that the parser
 * gathers into a new list.
 */
package com.example.network

import com.example.model.IPTVSeries

internal class LoadXtreamSeriesJob(private val repository: IPTVRepository, private val baseUrl: String, private val user: String, private val pass: String) {
    suspend operator fun invoke(): List<IPTVSeries> {
        // Here, only the parser callback fills this list.
        val list = ArrayList<IPTVSeries>()
        repository.fetchAndParseJson("$baseUrl/player_api.php?username=$user&password=$pass&action=get_series") { reader -> repository.parseXtreamSeriesToList(reader, list, emptyList()) }
        return list
    }
}
