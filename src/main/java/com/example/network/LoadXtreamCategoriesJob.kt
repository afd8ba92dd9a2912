/*
 * Builds one category list for an Xtream account by requesting live, movie and series categories
 * in turn.
 */
package com.example.network

import com.example.model.IPTVCategory

internal class LoadXtreamCategoriesJob(private val repository: IPTVRepository, private val baseUrl: String, private val user: String, private val pass: String) {
    suspend operator fun invoke(): List<IPTVCategory> {
        val cats = ArrayList<IPTVCategory>()
        // The three calls run one after another and share cats, each passing its own type label
        // (LIVE, MOVIE, SERIES) to the parser.
        repository.fetchAndParseJson("$baseUrl/player_api.php?username=$user&password=$pass&action=get_live_categories") { reader -> repository.parseXtreamCategoriesToList(reader, "LIVE", cats) }
        repository.fetchAndParseJson("$baseUrl/player_api.php?username=$user&password=$pass&action=get_vod_categories") { reader -> repository.parseXtreamCategoriesToList(reader, "MOVIE", cats) }
        repository.fetchAndParseJson("$baseUrl/player_api.php?username=$user&password=$pass&action=get_series_categories") { reader -> repository.parseXtreamCategoriesToList(reader, "SERIES", cats) }
        return cats
    }
}
