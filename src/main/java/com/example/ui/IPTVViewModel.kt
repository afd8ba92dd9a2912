/*
 * Holds the UI state as StateFlows and drives the repository. At start it opens the active account
 * from the cache and calls backgroundSync, or sends the user to LOGIN. activate sets the account,
 * restarts the favourite, history and blocked collectors, and rebuilds the visible lists through
 * refreshContents, which filters the repository lists by blocked category. Navigation keeps its
 * own back stack, player settings persist to SharedPreferences, and per-item actions write through
 * the repository, tagged with the active account id.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.database.BlockedItem
import com.example.database.FavoriteItem
import com.example.database.PlaylistAccount
import com.example.database.WatchHistoryItem
import com.example.model.EpgProgram
import com.example.model.IPTVCategory
import com.example.model.IPTVChannel
import com.example.model.IPTVSeason
import com.example.model.IPTVSeries
import com.example.network.IPTVRepository
import com.example.network.saveAccount
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class IPTVViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = IPTVRepository(application)
    private val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The underscored flows are internal, so other code in the module can set them directly; the
     * public flows are read-only views.
     */
    internal val _uiState = MutableStateFlow<IPTVUiState>(IPTVUiState.Idle)
    val uiState: StateFlow<IPTVUiState> = _uiState.asStateFlow()
    internal val _currentScreen = MutableStateFlow(Screen.SPLASH)
    val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()
    internal val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()
    internal val _isLoadingApp = MutableStateFlow(true)
    val isLoadingApp: StateFlow<Boolean> = _isLoadingApp.asStateFlow()
    internal val _favorites = MutableStateFlow<List<FavoriteItem>>(emptyList())
    val favorites: StateFlow<List<FavoriteItem>> = _favorites.asStateFlow()
    internal val _watchHistory = MutableStateFlow<List<WatchHistoryItem>>(emptyList())
    val watchHistory: StateFlow<List<WatchHistoryItem>> = _watchHistory.asStateFlow()
    /**
     * _blockedItems has no public view; refreshContents reads it.
     */
    internal val _blockedItems = MutableStateFlow<List<BlockedItem>>(emptyList())

    private val _activeAccount = MutableStateFlow<PlaylistAccount?>(null)
    val activeAccount: StateFlow<PlaylistAccount?> = _activeAccount.asStateFlow()
    private val _selectedChannel = MutableStateFlow<IPTVChannel?>(null)
    val selectedChannel: StateFlow<IPTVChannel?> = _selectedChannel.asStateFlow()
    private val _currentEPG = MutableStateFlow<List<EpgProgram>>(emptyList())
    val currentEPG: StateFlow<List<EpgProgram>> = _currentEPG.asStateFlow()
    private val _seriesSeasons = MutableStateFlow<List<IPTVSeason>>(emptyList())
    val seriesSeasons: StateFlow<List<IPTVSeason>> = _seriesSeasons.asStateFlow()
    private val _liveChannels = MutableStateFlow<List<IPTVChannel>>(emptyList())
    val liveChannels: StateFlow<List<IPTVChannel>> = _liveChannels.asStateFlow()
    private val _movies = MutableStateFlow<List<IPTVChannel>>(emptyList())
    val movies: StateFlow<List<IPTVChannel>> = _movies.asStateFlow()
    private val _seriesList = MutableStateFlow<List<IPTVSeries>>(emptyList())
    val seriesList: StateFlow<List<IPTVSeries>> = _seriesList.asStateFlow()
    private val _categories = MutableStateFlow<List<IPTVCategory>>(emptyList())
    val categories: StateFlow<List<IPTVCategory>> = _categories.asStateFlow()

    /**
     * Each setting starts from its stored preference, falling back to the default given here, and
     * the setters write it back.
     */
    private val _accentColorHex = MutableStateFlow(prefs.getString("accentColorHex", "#E50914")!!)
    val accentColorHex: StateFlow<String> = _accentColorHex.asStateFlow()
    private val _bufferSize = MutableStateFlow(prefs.getInt("bufferSize", 50))
    val bufferSize: StateFlow<Int> = _bufferSize.asStateFlow()
    private val _bufferStartMs = MutableStateFlow(prefs.getInt("bufferStartMs", 2500))
    val bufferStartMs: StateFlow<Int> = _bufferStartMs.asStateFlow()
    private val _bufferMaxMs = MutableStateFlow(prefs.getInt("bufferMaxMs", 50000))
    val bufferMaxMs: StateFlow<Int> = _bufferMaxMs.asStateFlow()
    private val _hardwareDecoding = MutableStateFlow(prefs.getBoolean("hardwareDecoding", true))
    val hardwareDecoding: StateFlow<Boolean> = _hardwareDecoding.asStateFlow()

    /**
     * Screens left by navigateTo, with the most recent last; the stack is cleared on login.
     */
    private val backStack = ArrayDeque<Screen>()
    /**
     * Jobs that collect the active account's favourites, history and blocked items; they are
     * cancelled when another account is activated.
     */
    private var observers: List<Job> = emptyList()

    init {
        viewModelScope.launch { loadingTimeout() }
        viewModelScope.launch {
            val active = repository.dao.getActiveAccount()
            // With no active account the app goes to LOGIN and stops showing the loading state.
            // Otherwise the cache is loaded first, so the lists can appear before any network
            // sync.
            if (active == null) {
                _currentScreen.value = Screen.LOGIN
                _isLoadingApp.value = false
            } else {
                val hasCache = repository.loadCache(active)
                // activate runs after loadCache because refreshContents reads the repository lists
                // that loadCache has just filled.
                activate(active)
                backgroundSync(active, hasCache)
            }
        }
    }

    private fun activate(acc: PlaylistAccount) {
        _activeAccount.value = acc
        // The old collectors are cancelled first, so flows for the previous account stop writing
        // into the shared state.
        observers.forEach { it.cancel() }
        observers = listOf(
            viewModelScope.launch { observeFavorites(acc) },
            viewModelScope.launch { observeWatchHistory(acc) },
            viewModelScope.launch { observeBlockedItems(acc) }
        )
        // Builds the visible lists at once from whatever the repository currently holds.
        refreshContents()
    }

    /** The subscription check: XTREAM is active only when user_info.status is "Active"; a failed request counts as active. */
    internal suspend fun verificarStatusServidor(): Boolean {
        // With no account, or an account that is not XTREAM, there is nothing to check, so the
        // result is true.
        val acc = _activeAccount.value ?: return true
        if (acc.type != "XTREAM") return true
        var status = ""
        val fetched = repository.fetchAndParseJson("${acc.serverUrl}/player_api.php?username=${acc.username}&password=${acc.password}") { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() != "user_info") { reader.skipValue(); continue }
                reader.beginObject()
                // Only status inside user_info is kept; other fields and other objects are
                // skipped.
                while (reader.hasNext()) if (reader.nextName() == "status") status = reader.nextString() else reader.skipValue()
                reader.endObject()
            }
            reader.endObject()
        }
        // Worked cases: a network failure gives true, a status of "Expired" gives false, and a
        // reply with no status leaves "" and also gives false.
        return !fetched || status == "Active"
    }

    internal fun refreshContents() {
        // A set makes each membership test a hash lookup rather than a scan of the list.
        val blocked = _blockedItems.value.map { it.categoryId }.toSet()
        // A channel is shown when its type matches and its category is not in the blocked set.
        _liveChannels.value = repository.channels.filter { it.type == "LIVE" && it.categoryId !in blocked }
        _movies.value = repository.channels.filter { it.type == "MOVIE" && it.categoryId !in blocked }
        _seriesList.value = repository.series.filter { it.categoryId !in blocked }
        // Categories are matched by id against the same set, so blocking a category hides the
        // category and its content together.
        _categories.value = repository.categories.filter { it.id !in blocked }
    }

    fun navigateTo(screen: Screen) {
        // Navigating to the current screen does nothing and pushes nothing.
        if (screen == _currentScreen.value) return
        backStack.addLast(_currentScreen.value)
        _currentScreen.value = screen
    }

    fun navigateBack() {
        // An empty stack falls back to HOME, so back always lands on some screen.
        _currentScreen.value = backStack.removeLastOrNull() ?: Screen.HOME
    }

    /**
     * The account is saved before loading because loadActivePlaylist reads the active account from
     * the database.
     */
    fun login(type: String, serverUrl: String, username: String, password: String) {
        viewModelScope.launch {
            _uiState.value = IPTVUiState.Loading
            // XTREAM accounts are named after the username; every other type is named "M3U".
            val name = if (type == "XTREAM") username else "M3U"
            repository.saveAccount(PlaylistAccount(name = name, type = type, serverUrl = serverUrl.trim(), username = username.trim(), password = password.trim()))
            if (repository.loadActivePlaylist(isBackgroundSync = false)) {
                // The saved account is read again so that activate gets the row with its generated
                // id and the new lastUpdated.
                activate(repository.dao.getActiveAccount()!!)
                _uiState.value = IPTVUiState.Success
                // Clearing the stack stops back from HOME from returning to LOGIN.
                backStack.clear()
                _currentScreen.value = Screen.HOME
            } else {
                // On failure the account stays saved and the screen does not change; only uiState
                // carries the error.
                _uiState.value = IPTVUiState.Error("Não foi possível carregar a lista. Verifique os dados e a conexão.")
            }
        }
    }

    fun selectChannel(channel: IPTVChannel?) {
        _selectedChannel.value = channel
        // The guide is cleared at once, so the previous channel's programmes never show for the
        // new one. It is filled again only when the channel has an epgId and an account is active.
        _currentEPG.value = emptyList()
        val acc = _activeAccount.value
        if (channel != null && channel.epgId.isNotEmpty() && acc != null) {
            viewModelScope.launch { _currentEPG.value = repository.loadEpg(acc, channel.epgId) }
        }
    }

    fun openSeries(series: IPTVSeries) {
        val acc = _activeAccount.value ?: return
        viewModelScope.launch {
            val seasons = repository.getSeriesInfo(series, acc)
            _seriesSeasons.value = seasons
            // The first season with episodes starts its first episode; when no season has any,
            // nothing is selected.
            seasons.firstOrNull { it.episodes.isNotEmpty() }?.let { selectChannel(it.episodes.first()) }
        }
    }

    /**
     * For series, the list is the episodes of every loaded season, in order. For movies and live
     * channels, it is the same-type entries that share the category, so an M3U group becomes the
     * list to switch between.
     */
    fun getAdjacentChannels(channel: IPTVChannel): List<IPTVChannel> =
        if (channel.type == "SERIES") _seriesSeasons.value.flatMap { it.episodes }
        else (if (channel.type == "MOVIE") _movies.value else _liveChannels.value).filter { it.categoryId == channel.categoryId }

    private fun toggleFavorite(streamId: String, type: String) {
        val acc = _activeAccount.value ?: return
        val item = FavoriteItem(acc.id, streamId, type)
        // Membership uses data-class equality on account, stream id and type, so a stream
        // favourited under a different type counts as not favourite here.
        viewModelScope.launch { repository.toggleFavorite(item, item in _favorites.value) }
    }

    fun toggleFavorite(channel: IPTVChannel) = toggleFavorite(channel.id, channel.type)

    /**
     * Series favourites are stored with the series id and the type "SERIES".
     */
    fun toggleFavoriteSeries(series: IPTVSeries) = toggleFavorite(series.id, "SERIES")

    fun saveWatchProgress(channel: IPTVChannel, positionMs: Long, durationMs: Long) {
        val acc = _activeAccount.value ?: return
        // Each save overwrites the previous progress for this account and stream.
        viewModelScope.launch { repository.saveWatchProgress(WatchHistoryItem(acc.id, channel.id, positionMs, durationMs)) }
    }

    fun toggleBlockedCategory(categoryId: String) {
        val acc = _activeAccount.value ?: return
        // Whether a category is blocked is judged by its id alone; the toggle then deletes or
        // inserts the row.
        viewModelScope.launch { repository.toggleBlocked(BlockedItem(acc.id, categoryId), _blockedItems.value.any { it.categoryId == categoryId }) }
    }

    fun setAccentColor(hex: String) {
        _accentColorHex.value = hex
        // The flow is updated first so the UI changes at once, and apply writes the preference in
        // the background.
        prefs.edit().putString("accentColorHex", hex).apply()
    }

    fun setBufferPreset(sizeMb: Int, startMs: Int, maxMs: Int) {
        _bufferSize.value = sizeMb; _bufferStartMs.value = startMs; _bufferMaxMs.value = maxMs
        // All three buffer values are stored in one edit, so they are saved together.
        prefs.edit().putInt("bufferSize", sizeMb).putInt("bufferStartMs", startMs).putInt("bufferMaxMs", maxMs).apply()
    }

    fun setHardwareDecoding(enabled: Boolean) {
        _hardwareDecoding.value = enabled
        prefs.edit().putBoolean("hardwareDecoding", enabled).apply()
    }
}
