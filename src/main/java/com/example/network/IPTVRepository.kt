/*
 * Loads the active account's playlist from the network into Room and into in-memory lists, and
 * serves series details and guide programmes on request. An XTREAM account is read as several JSON
 * requests parsed by streaming readers; any other type is treated as an M3U text playlist. A
 * successful load replaces the cache, stamps lastUpdated, then downloads an XMLTV guide to a
 * per-account file, which loadEpg later scans for one channel. Favourites, history and blocked
 * items pass straight through to the DAO.
 */
package com.example.network

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.util.Xml
import androidx.room.Room
import com.example.database.AppDatabase
import com.example.database.BlockedItem
import com.example.database.FavoriteItem
import com.example.database.PlaylistAccount
import com.example.database.WatchHistoryItem
import com.example.model.EpgProgram
import com.example.model.IPTVCategory
import com.example.model.IPTVChannel
import com.example.model.IPTVSeason
import com.example.model.IPTVSeries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Keeps the application context rather than the caller's, so the database and files directory are
 * not tied to an Activity.
 */
class IPTVRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Each request may take up to 15 s to connect, and up to 30 s between reads.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    val dao = Room.databaseBuilder(appContext, AppDatabase::class.java, "iptv.db").build().dao()

    /** LIVE and MOVIE entries of the active account. */
    var channels: List<IPTVChannel> = emptyList()
    /**
     * series and categories are replaced together with channels, either after a successful load or
     * from loadCache; readers see the previous lists until then.
     */
    var series: List<IPTVSeries> = emptyList()
    var categories: List<IPTVCategory> = emptyList()

    /** Fills the lists from the cache; true when it held channels. */
    suspend fun loadCache(acc: PlaylistAccount): Boolean {
        channels = dao.getChannels(acc.id)
        series = dao.getSeries()
        categories = dao.getCategories()
        // Series and categories do not count here, so a cache that holds only series reports
        // false.
        return channels.isNotEmpty()
    }

    /**
     * Runs on the IO dispatcher. The result is false on a non-2xx status, a missing body, a
     * network error or an exception thrown by parse, and true only when parse returns normally.
     * Anything parse added to the caller's lists before it threw stays there.
     */
    suspend fun fetchAndParseJson(url: String, parse: (JsonReader) -> Unit): Boolean = withContext(Dispatchers.IO) {
        try {
            okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body()
                // return@use leaves the lambda with false, and use still closes the response.
                if (!response.isSuccessful || body == null) return@use false
                // The reader wraps the body's character stream, so the JSON is parsed as it
                // arrives rather than buffered whole. Closing the reader also closes the stream.
                JsonReader(body.charStream()).use(parse)
                true
            }
        } catch (e: Exception) {
            // The exception is logged with the URL and swallowed, so callers see only false.
            Log.e("IPTVRepository", "JSON request failed: $url", e)
            false
        }
    }

    /** Reads one object's scalar fields as strings, so ids that arrive as numbers or strings read alike. */
    private fun readFields(reader: JsonReader): Map<String, String> {
        val fields = HashMap<String, String>()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            // Nested objects, arrays and nulls are skipped. They never appear in the map, so
            // looking them up yields null.
            when (reader.peek()) {
                // nextString also accepts NUMBER tokens and returns their text, so 123 and "123"
                // both become "123".
                JsonToken.STRING, JsonToken.NUMBER -> fields[name] = reader.nextString()
                JsonToken.BOOLEAN -> fields[name] = reader.nextBoolean().toString()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return fields
    }

    /**
     * Expects the reader to be at an array of objects and calls onItem once per element, in order.
     * An empty array calls it zero times.
     */
    private fun readArray(reader: JsonReader, onItem: (Map<String, String>) -> Unit) {
        reader.beginArray()
        while (reader.hasNext()) onItem(readFields(reader))
        reader.endArray()
    }

    /**
     * A missing id or name becomes an empty string instead of dropping the category.
     */
    fun parseXtreamCategoriesToList(reader: JsonReader, type: String, out: MutableList<IPTVCategory>) = readArray(reader) {
        out.add(IPTVCategory(it["category_id"] ?: "", it["category_name"] ?: "", type))
    }

    /**
     * Builds playable URLs as server/path/user/pass/id.ext. For example, LIVE stream 42 gives
     * server/live/u/p/42.ts, and a MOVIE with container_extension mkv gives
     * server/movie/u/p/42.mkv. Any type other than LIVE uses the movie path.
     */
    fun parseXtreamStreamsToList(reader: JsonReader, type: String, acc: PlaylistAccount, out: MutableList<IPTVChannel>, skipCategoryIds: List<String>) = readArray(reader) {
        // Entries without stream_id are dropped; return@readArray skips only this element.
        val id = it["stream_id"] ?: return@readArray
        val categoryId = it["category_id"] ?: ""
        // Streams in the categories of skipCategoryIds are left out while parsing.
        if (categoryId in skipCategoryIds) return@readArray
        val path = if (type == "LIVE") "live" else "movie"
        // LIVE always uses ts. Other types use the server's container_extension and fall back to
        // mp4.
        val ext = if (type == "LIVE") "ts" else it["container_extension"] ?: "mp4"
        out.add(IPTVChannel(id, it["name"] ?: "", "${acc.serverUrl}/$path/${acc.username}/${acc.password}/$id.$ext",
            it["stream_icon"] ?: "", categoryId, type, it["epg_channel_id"] ?: "", "", acc.id))
    }

    /**
     * A series needs a series_id; entries without one, or in a skipped category, are dropped.
     */
    fun parseXtreamSeriesToList(reader: JsonReader, out: MutableList<IPTVSeries>, skipCategoryIds: List<String>) = readArray(reader) {
        val categoryId = it["category_id"] ?: ""
        if (categoryId !in skipCategoryIds) out.add(IPTVSeries(it["series_id"] ?: return@readArray, it["name"] ?: "", it["cover"] ?: "", categoryId))
    }

    /** #EXTINF lines give tvg-id, tvg-logo, group-title (the category) and the name after the comma; the URL follows. */
    fun parseM3U(text: String, acc: PlaylistAccount): Pair<List<IPTVChannel>, String> {
        val list = ArrayList<IPTVChannel>()
        var epgUrl = ""
        var info: String? = null
        // attr returns the quoted value of key="…" in a line, or "" when the key is absent. For
        // example, tvg-logo="a.png" yields a.png.
        fun attr(line: String, key: String) = Regex("$key=\"([^\"]*)\"").find(line)?.groupValues?.get(1) ?: ""
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                // The header's url-tvg attribute becomes the guide URL; a later #EXTM3U line would
                // overwrite it.
                line.startsWith("#EXTM3U") -> epgUrl = attr(line, "url-tvg")
                line.startsWith("#EXTINF") -> info = line
                // A URL line is used only when an #EXTINF came before it. A URL with no pending
                // info is ignored, and other # lines leave the pending info in place.
                line.isNotEmpty() && !line.startsWith("#") && info != null -> {
                    val i = info!!
                    // The URL serves as both the id and the stream URL, and every M3U entry is
                    // LIVE. The name is the text after the last comma, so #EXTINF:-1
                    // tvg-id="x",News, Sports gives the name Sports.
                    list.add(IPTVChannel(line, i.substringAfterLast(",").trim(), line, attr(i, "tvg-logo"),
                        attr(i, "group-title"), "LIVE", attr(i, "tvg-id"), "", acc.id))
                    // Clearing info pairs each #EXTINF with exactly one following URL.
                    info = null
                }
            }
        }
        return list to epgUrl
    }

    /**
     * One guide file per account id, kept in the app's files directory.
     */
    private fun epgFile(acc: PlaylistAccount) = File(appContext.filesDir, "epg_${acc.id}.xml")

    /** Replaces the cache and sets lastUpdated only when the playlist loaded; a failure keeps what is loaded. */
    suspend fun loadActivePlaylist(isBackgroundSync: Boolean = false): Boolean {
        val acc = dao.getActiveAccount() ?: return false
        val newChannels: List<IPTVChannel>
        val newCategories: List<IPTVCategory>
        var newSeries: List<IPTVSeries> = emptyList()
        val epgUrl: String
        // Categories, channels and series are gathered one after another. The channel list is the
        // live list followed by the VOD list.
        if (acc.type == "XTREAM") {
            val (server, user, pass) = Triple(acc.serverUrl, acc.username, acc.password)
            newCategories = LoadXtreamCategoriesJob(this, server, user, pass)()
            newChannels = LoadXtreamLiveJob(this, server, user, pass, acc)() + loadVodStreams(server, user, pass, acc)
            newSeries = LoadXtreamSeriesJob(this, server, user, pass)()
            // The XMLTV guide URL is built from the same server and credentials.
            epgUrl = "$server/xmltv.php?username=$user&password=$pass"
        } else {
            val parsed = parseM3U(DownloadM3UJob(acc.serverUrl, this)(), acc)
            newChannels = parsed.first
            // Categories come from the distinct, non-empty group-title values, each used as both
            // id and name. For example, the groups News, News, Sport and "" give two LIVE
            // categories.
            newCategories = newChannels.map { it.categoryId }.distinct().filter { it.isNotEmpty() }.map { IPTVCategory(it, it, "LIVE") }
            epgUrl = parsed.second
        }
        // An empty result counts as failure and leaves the cache, the in-memory lists and
        // lastUpdated as they were. For M3U, newSeries is always empty, so only the channels
        // count.
        if (newChannels.isEmpty() && newSeries.isEmpty()) {
            Log.w("IPTVRepository", "Playlist load failed (background: $isBackgroundSync)")
            return false
        }
        // The cache is replaced before the in-memory lists, and lastUpdated is written only after
        // the cache holds the new data.
        dao.replaceCache(newChannels, newCategories, newSeries)
        dao.updateAccount(acc.copy(lastUpdated = System.currentTimeMillis()))
        channels = newChannels; categories = newCategories; series = newSeries
        // The guide downloads after the lists are in place, and its return value is ignored.
        if (epgUrl.isNotEmpty()) DownloadToFileJob(epgUrl, this, epgFile(acc))()
        return true
    }

    /**
     * Calls get_series_info and reads only the episodes object, whose keys are season numbers and
     * whose values are arrays of episodes. A request that fails before any season is read yields
     * an empty list.
     */
    suspend fun getSeriesInfo(series: IPTVSeries, acc: PlaylistAccount): List<IPTVSeason> {
        val seasons = ArrayList<IPTVSeason>()
        val url = "${acc.serverUrl}/player_api.php?username=${acc.username}&password=${acc.password}&action=get_series_info&series_id=${series.id}"
        fetchAndParseJson(url) { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                // Any other field is skipped, and so is an episodes value that is not an object.
                if (reader.nextName() != "episodes" || reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); continue }
                reader.beginObject()
                while (reader.hasNext()) {
                    // A season key that is not a number maps to season 0; for example, "1" gives 1
                    // and "special" gives 0.
                    val number = reader.nextName().toIntOrNull() ?: 0
                    val episodes = ArrayList<IPTVChannel>()
                    readArray(reader) {
                        val id = it["id"] ?: return@readArray
                        // Episodes take their cover and category from the series and point back to
                        // it through seriesId. Their URL follows the series/user/pass/id.ext
                        // pattern, with mp4 as the fallback.
                        episodes.add(IPTVChannel(id, it["title"] ?: "", "${acc.serverUrl}/series/${acc.username}/${acc.password}/$id.${it["container_extension"] ?: "mp4"}",
                            series.cover, series.categoryId, "SERIES", "", series.id, acc.id))
                    }
                    seasons.add(IPTVSeason(number, episodes))
                }
                reader.endObject()
            }
            reader.endObject()
        }
        // Sorted by season number in ascending order, so seasons keyed 0 come first.
        return seasons.sortedWith(SeasonNumberComparator())
    }

    /** The programmes of one channel from the downloaded XMLTV file. */
    suspend fun loadEpg(acc: PlaylistAccount, epgId: String): List<EpgProgram> = withContext(Dispatchers.IO) {
        val file = epgFile(acc)
        val list = ArrayList<EpgProgram>()
        // A guide that was never downloaded means no programmes, not an error.
        if (!file.exists()) return@withContext list
        // The pattern reads the timestamp and the zone offset that XMLTV start and stop attributes
        // carry.
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        try {
            file.inputStream().use { input ->
                val parser = Xml.newPullParser()
                parser.setInput(input, null)
                // start and end hold the times of the last matching programme until its title is
                // read.
                var start = 0L; var end = 0L; var inProgramme = false
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType != XmlPullParser.START_TAG) continue
                    if (parser.name == "programme") {
                        // Every programme tag resets the flag, so a title is attached only when it
                        // follows a programme of the requested channel.
                        inProgramme = parser.getAttributeValue(null, "channel") == epgId
                        if (inProgramme) {
                            start = format.parse(parser.getAttributeValue(null, "start"))!!.time
                            end = format.parse(parser.getAttributeValue(null, "stop"))!!.time
                        }
                    } else if (parser.name == "title" && inProgramme) {
                        // nextText reads the title's text. Clearing the flag stops a second title
                        // in the same programme from being added again.
                        list.add(EpgProgram(parser.nextText(), start, end))
                        inProgramme = false
                    }
                }
            }
        } catch (e: Exception) {
            // Any parse failure is logged, and the programmes read so far are returned.
            Log.e("IPTVRepository", "EPG parse failed", e)
        }
        list
    }

    fun getFavoritesFlow(accountId: Int) = dao.getFavorites(accountId)
    fun getWatchHistoryFlow(accountId: Int) = dao.getWatchHistory(accountId)
    fun getBlockedItemsFlow(accountId: Int) = dao.getBlockedItems(accountId)

    /**
     * isFavorite is the current state: true deletes the row and false inserts it.
     */
    suspend fun toggleFavorite(item: FavoriteItem, isFavorite: Boolean) = if (isFavorite) dao.deleteFavorite(item) else dao.insertFavorite(item)
    suspend fun saveWatchProgress(item: WatchHistoryItem) = dao.insertWatchHistory(item)
    /**
     * isBlocked works the same way: true deletes the row and false inserts it.
     */
    suspend fun toggleBlocked(item: BlockedItem, isBlocked: Boolean) = if (isBlocked) dao.deleteBlocked(item) else dao.insertBlocked(item)
}
