package com.example.model

import androidx.room.Entity

/** A live channel, movie or series episode; Xtream ids or, for M3U, the stream URL. */
@Entity(primaryKeys = ["id", "type", "accountId"])
data class IPTVChannel(
    val id: String,
    val name: String,
    val streamUrl: String,
    val logo: String = "",
    val categoryId: String = "",
    val type: String = "LIVE",
    val epgId: String = "",
    val seriesId: String = "",
    val accountId: Int = 0
)

@Entity(primaryKeys = ["id", "type"])
data class IPTVCategory(val id: String, val name: String, val type: String)

@Entity(primaryKeys = ["id"])
data class IPTVSeries(val id: String, val name: String, val cover: String = "", val categoryId: String = "")

data class IPTVSeason(val number: Int, val episodes: List<IPTVChannel>)

/** Start and end in epoch milliseconds. */
data class EpgProgram(val title: String, val start: Long, val end: Long)
