/*
 * Declares the Room schema: playlist accounts, per-account favourites, watch progress and blocked
 * categories, plus the cached channel, category and series tables, all reached through one DAO.
 * The active-account read takes the first row with isActive = 1, so marking a new account active
 * needs the others cleared first with deactivateAllAccounts. Favourites, history and blocked items
 * come back as Flows that emit again when their table changes. The cache tables are read once
 * through suspend calls and swapped as a whole by replaceCache.
 */
package com.example.database

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Transaction
import androidx.room.Update
import com.example.model.IPTVCategory
import com.example.model.IPTVChannel
import com.example.model.IPTVSeries
import kotlinx.coroutines.flow.Flow

/**
 * The defaults let a new account be built from name, type and URL alone. An id of 0 makes Room
 * generate the key on insert, and lastUpdated stays 0 until a load stores the time.
 */
@Entity
data class PlaylistAccount(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val type: String,
    val serverUrl: String,
    val username: String = "",
    val password: String = "",
    val isActive: Boolean = true,
    val lastUpdated: Long = 0
)

/**
 * The key is account, stream and type, so the same stream id can be a favourite once per type and
 * per account. Inserting a duplicate replaces the row.
 */
@Entity(primaryKeys = ["accountId", "streamId", "type"])
data class FavoriteItem(val accountId: Int, val streamId: String, val type: String)

/**
 * There is one row per account and stream, so saving progress again overwrites positionMs and
 * durationMs instead of adding another row.
 */
@Entity(primaryKeys = ["accountId", "streamId"])
data class WatchHistoryItem(val accountId: Int, val streamId: String, val positionMs: Long, val durationMs: Long)

/**
 * Blocks a whole category id for one account; inserting the same pair again only replaces the row.
 */
@Entity(primaryKeys = ["accountId", "categoryId"])
data class BlockedItem(val accountId: Int, val categoryId: String)

@Dao
interface IPTVDao {
    /**
     * Returns the generated row id of the new account.
     */
    @Insert
    suspend fun insertAccount(account: PlaylistAccount): Long

    @Query("UPDATE PlaylistAccount SET isActive = 0")
    suspend fun deactivateAllAccounts()

    /**
     * Null when no account is active.
     */
    @Query("SELECT * FROM PlaylistAccount WHERE isActive = 1 LIMIT 1")
    suspend fun getActiveAccount(): PlaylistAccount?

    @Update
    suspend fun updateAccount(account: PlaylistAccount)

    /**
     * Only channels are filtered by account; categories and series are read whole.
     */
    @Query("SELECT * FROM IPTVChannel WHERE accountId = :accountId")
    suspend fun getChannels(accountId: Int): List<IPTVChannel>

    @Query("SELECT * FROM IPTVCategory")
    suspend fun getCategories(): List<IPTVCategory>

    @Query("SELECT * FROM IPTVSeries")
    suspend fun getSeries(): List<IPTVSeries>

    /**
     * The clear queries remove every row whatever its account, which lets replaceCache rebuild the
     * whole cache for one account.
     */
    @Query("DELETE FROM IPTVChannel")
    suspend fun clearChannels()

    @Query("DELETE FROM IPTVCategory")
    suspend fun clearCategories()

    @Query("DELETE FROM IPTVSeries")
    suspend fun clearSeries()

    /**
     * REPLACE makes duplicate keys within one list collapse to the last item instead of failing
     * the transaction.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannels(items: List<IPTVChannel>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(items: List<IPTVCategory>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSeries(items: List<IPTVSeries>)

    /** The cache holds the active account's lists only. */
    @Transaction
    suspend fun replaceCache(channels: List<IPTVChannel>, categories: List<IPTVCategory>, series: List<IPTVSeries>) {
        // Deletes run first and inserts after, all in one transaction. Readers never see a mix of
        // old and new lists, and a failed insert rolls the deletes back.
        clearChannels(); clearCategories(); clearSeries()
        insertChannels(channels); insertCategories(categories); insertSeries(series)
    }

    /**
     * The Flow queries the table again and emits whenever it changes, so collectors get updates
     * without polling.
     */
    @Query("SELECT * FROM FavoriteItem WHERE accountId = :accountId")
    fun getFavorites(accountId: Int): Flow<List<FavoriteItem>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFavorite(item: FavoriteItem)

    @Delete
    suspend fun deleteFavorite(item: FavoriteItem)

    @Query("SELECT * FROM WatchHistoryItem WHERE accountId = :accountId")
    fun getWatchHistory(accountId: Int): Flow<List<WatchHistoryItem>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWatchHistory(item: WatchHistoryItem)

    @Query("SELECT * FROM BlockedItem WHERE accountId = :accountId")
    fun getBlockedItems(accountId: Int): Flow<List<BlockedItem>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBlocked(item: BlockedItem)

    @Delete
    suspend fun deleteBlocked(item: BlockedItem)
}

/**
 * Version 1 with no exported schema. The entity list includes the model classes so their tables
 * exist for the cache queries.
 */
@Database(
    entities = [PlaylistAccount::class, FavoriteItem::class, WatchHistoryItem::class, BlockedItem::class,
        IPTVChannel::class, IPTVCategory::class, IPTVSeries::class],
    version = 1, exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun dao(): IPTVDao
}
