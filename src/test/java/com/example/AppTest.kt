/*
 * Robolectric tests that start MainActivity, drive it through the Compose tree and the
 * IPTVViewModel, and answer every HTTP call from a MockWebServer whose dispatcher reads files
 * under stubs/data. The dispatcher records each request's path and query in requests, so tests can
 * check which endpoints the app called, and status sets the account status in the Xtream login
 * answer. launch must run before anything touches activity or viewModel. waitFor pumps the main
 * looper until a condition holds, and saved stores and loads an account directly through the
 * repository, so a later launch starts from a saved playlist.
 */
package com.example

import android.media.AudioManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.database.PlaylistAccount
import com.example.network.IPTVRepository
import com.example.network.saveAccount
import com.example.ui.IPTVUiState
import com.example.ui.IPTVViewModel
import com.example.ui.Screen
import com.example.worker.SyncWorker
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The jobs through MainActivity against MockWebServer serving the stand-in server's data (stubs/data). */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * An empty rule launches no activity; the tests build MainActivity through Robolectric, and
     * this rule is only used to find nodes and wait for idle.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * MockWebServer calls the dispatcher on its own threads while the test thread reads this list,
     * so a copy-on-write list is used.
     */
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Read at dispatch time, so changing it partway through a test alters every later login check.
     */
    private var status = "Active"
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                requests.add(url.encodedPath() + "?" + url.query())
                val data = JSONObject(File("stubs/data/xtream.json").readText())
                val action = url.queryParameter("action")
                // Branches are tried in order. The playlist and guide paths come first. Any other
                // path outside player_api.php gets a plain text body that is neither media nor a
                // playlist. A password other than "demo" gets auth 0, a call with no action gets
                // auth 1 with the current status, and any other action returns the same-named JSON
                // from xtream.json.
                val body = when {
                    // Replacing {base} points the playlist's stream URLs at this server; for
                    // example, the first channel's id becomes "$base/live/demo/demo/1.ts".
                    url.encodedPath() == "/playlist.m3u" -> File("stubs/data/playlist.m3u").readText().replace("{base}", base)
                    url.encodedPath() == "/epg.xml" || url.encodedPath() == "/xmltv.php" -> File("stubs/data/epg.xml").readText()
                    url.encodedPath() != "/player_api.php" -> "nenhuma mídia"
                    url.queryParameter("password") != "demo" -> """{"user_info":{"auth":0}}"""
                    action == null -> """{"user_info":{"auth":1,"status":"$status"}}"""
                    // Series details are stored per series, so series_id picks the object; a
                    // request without that parameter fails the !! check.
                    action == "get_series_info" -> data.getJSONObject(action).getJSONObject(url.queryParameter("series_id")!!).toString()
                    else -> data.getJSONArray(action).toString()
                }
                return MockResponse().setBody(body)
            }
        }
    }
    /**
     * The server's root URL without its trailing slash, so that "$base/playlist.m3u" contains a
     * single slash.
     */
    private val base: String get() = server.url("").toString().trimEnd('/')
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters read the controller each time, so after controller.destroy() and a new launch
     * they return the new activity and its view model.
     */
    private val activity get() = controller.get()
    private val viewModel: IPTVViewModel get() = activity.viewModels<IPTVViewModel>().value

    @After fun stop() = server.shutdown()

    /**
     * Each pass advances the main looper by 100 ms and sleeps 20 ms of real time so background
     * threads can progress. The final assertTrue fails the test if the condition still does not
     * hold after 15 seconds.
     */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        compose.waitForIdle()
        assertTrue(done())
    }

    private fun launch() {
        StartApp.forgetEarlierApplication()
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { !viewModel.isLoadingApp.value }
    }

    private fun login(type: String, url: String, pass: String = "demo") {
        viewModel.login(type, url, "demo", pass)
        // Returns once the state has left both Idle and Loading, that is, after the login has
        // either succeeded or failed.
        waitFor { viewModel.uiState.value !is IPTVUiState.Loading && viewModel.uiState.value != IPTVUiState.Idle }
    }

    /**
     * Runs without an activity, so the account is written and loaded through the repository alone.
     * lastUpdated is then overwritten, so a test can choose a fresh cache (now) or a stale one
     * (0).
     */
    private fun saved(type: String, url: String, lastUpdated: Long) = runBlocking {
        val repository = IPTVRepository(ApplicationProvider.getApplicationContext())
        repository.saveAccount(PlaylistAccount(name = "t", type = type, serverUrl = url, username = "demo", password = "demo"))
        assertTrue(repository.loadActivePlaylist())
        repository.dao.updateAccount(repository.dao.getActiveAccount()!!.copy(lastUpdated = lastUpdated))
    }

    @Test fun launchShowsLoginAndSchedulesSync() {
        launch()
        compose.onNodeWithText("Adicionar Lista").assertExists()
        assertEquals(Screen.LOGIN, viewModel.currentScreen.value)
        // Launching must enqueue exactly one unique work entry named "IPTV_SYNC_WORK".
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosForUniqueWork("IPTV_SYNC_WORK").get().size)
    }

    @Test fun m3uLoginThroughLoginScreenShowsHomeAndEpg() {
        launch()
        compose.onNodeWithText("URL da Lista").performTextInput("$base/playlist.m3u")
        compose.onNodeWithText("Entrar").performClick()
        waitFor { viewModel.currentScreen.value == Screen.HOME }
        compose.onNodeWithText("Esportes Extra").assertExists()
        // For this playlist the category ids are the group names, in the order the playlist gives
        // them.
        assertEquals(listOf("Notícias", "Esportes"), viewModel.categories.value.map { it.id })
        // The destructuring needs at least three live channels; the third is the one named
        // "Esportes Extra".
        val (news, sports, extra) = viewModel.liveChannels.value
        assertEquals("$base/live/demo/demo/1.ts", news.id)
        viewModel.selectChannel(sports)
        waitFor { viewModel.currentEPG.value.isNotEmpty() }
        assertEquals(listOf("Futebol Ao Vivo"), viewModel.currentEPG.value.map { it.title })
        viewModel.selectChannel(extra)
        // Checked without waiting, so selecting a channel with no guide entries must clear the EPG
        // at once.
        assertTrue(viewModel.currentEPG.value.isEmpty())
        assertTrue(viewModel.activeAccount.value!!.lastUpdated > 0)
    }

    @Test fun xtreamLoginReadsIdsAsNumbersOrStrings() {
        launch()
        login("XTREAM", "$base/")
        assertEquals(Screen.HOME, viewModel.currentScreen.value)
        // Channel and category ids are compared as strings.
        assertEquals(listOf("1", "2"), viewModel.liveChannels.value.map { it.id })
        assertEquals(listOf("1", "2", "3", "4"), viewModel.categories.value.map { it.id })
        assertEquals("$base/movie/demo/demo/20.mkv", viewModel.movies.value.single().streamUrl)
        assertEquals("10", viewModel.seriesList.value.single().id)
        compose.onNodeWithText("Filmes").performClick()
        compose.onNodeWithText("Filme Exemplo").performClick()
        assertEquals("20", viewModel.selectedChannel.value!!.id)
        // After two back presses no channel is selected and the screen is HOME, so back steps out
        // of the player and then out of the movies list.
        repeat(2) { activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        assertEquals(null to Screen.HOME, viewModel.selectedChannel.value to viewModel.currentScreen.value)
    }

    @Test fun failedLoginsStayOnLoginWithMessage() {
        launch()
        // Three failures: a wrong Xtream password, an empty M3U URL, and a URL whose body is not a
        // playlist.
        for ((type, url, pass) in listOf(Triple("XTREAM", base, "wrong"), Triple("M3U", "", ""), Triple("M3U", "$base/none.m3u", ""))) {
            login(type, url, pass)
            assertTrue(viewModel.uiState.value is IPTVUiState.Error)
            assertEquals(Screen.LOGIN, viewModel.currentScreen.value)
        }
    }

    @Test fun startUpKeepsFreshCacheReloadsStaleOneAndChecksStatus() {
        // With a cache dated now, launch must reach HOME without requesting get_live_streams.
        saved("XTREAM", base, System.currentTimeMillis())
        requests.clear()
        launch()
        assertEquals(Screen.HOME, viewModel.currentScreen.value)
        assertFalse(requests.any { "get_live_streams" in it })
        controller.destroy()
        // A lastUpdated of 0 makes the cache stale, so the next launch must fetch the live streams
        // again.
        saved("XTREAM", base, 0)
        requests.clear()
        launch()
        assertTrue(requests.any { "get_live_streams" in it })
        controller.destroy()
        // With the server now reporting "Expired", launch must fall back to the login screen with
        // the subscription error.
        status = "Expired"
        launch()
        assertEquals(Screen.LOGIN, viewModel.currentScreen.value)
        assertEquals(IPTVUiState.Error("Assinatura Vencida ou Pausada."), viewModel.uiState.value)
    }

    @Test fun favouritesAndHistoryPersist() {
        launch()
        login("M3U", "$base/playlist.m3u")
        val channel = viewModel.liveChannels.value.first()
        viewModel.toggleFavorite(channel)
        // Saves a position of 5000 ms into a 60000 ms item; the same position must come back after
        // the relaunch.
        viewModel.saveWatchProgress(channel, 5000, 60000)
        waitFor { viewModel.favorites.value.isNotEmpty() && viewModel.watchHistory.value.isNotEmpty() }
        controller.destroy()
        launch()
        waitFor { viewModel.favorites.value.isNotEmpty() && viewModel.watchHistory.value.isNotEmpty() }
        assertEquals(5000L, viewModel.watchHistory.value.single().positionMs)
        // Toggling the same channel a second time must remove it from favourites.
        viewModel.toggleFavorite(channel)
        waitFor { viewModel.favorites.value.isEmpty() }
    }

    @Test fun syncWorkerRetriesWithoutPlaylistAndSucceedsWithOne() = runBlocking {
        val worker = TestListenableWorkerBuilder<SyncWorker>(ApplicationProvider.getApplicationContext()).build()
        // No account has been saved yet, so the worker asks for a retry; the same worker then
        // succeeds once saved has stored a playlist.
        assertEquals(ListenableWorker.Result.retry(), worker.doWork())
        saved("M3U", "$base/playlist.m3u", 0)
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
    }

    @Test fun playerRequestsStreamRetriesLocksSwitchesAndGoesBack() {
        launch()
        login("M3U", "$base/playlist.m3u")
        viewModel.selectChannel(viewModel.liveChannels.value[1])
        // The stream path returns a text body, so the player must fail and show its error text;
        // the test waits for that.
        waitFor { compose.onAllNodesWithText("Erro ao reproduzir vídeo. Tente novamente mais tarde.").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(requests.any { it.startsWith("/live/demo/demo/2.ts") })
        compose.onNodeWithText("Agora: Futebol Ao Vivo").assertExists()
        val before = requests.size
        // Counting requests first lets the wait below see only requests made after the retry tap.
        compose.onNodeWithText("Tentar Novamente").performClick()
        waitFor { requests.drop(before).any { it.startsWith("/live/demo/demo/2.ts") } }
        compose.onNodeWithText("Canais").performClick()
        // The name can match more than one node, so the last match is clicked.
        compose.onAllNodesWithText("Esportes Extra").onLast().performClick()
        assertEquals("Esportes Extra", viewModel.selectedChannel.value!!.name)
        // The music stream volume is set to 5 so the drag result can be compared against a known
        // start.
        val audio = activity.getSystemService(AudioManager::class.java)!!.apply { setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0) }
        // Walks the view tree depth first and returns the first PlayerView found.
        fun find(v: View): PlayerView? = v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        val player = find(activity.window.decorView)!!
        // Four events 10 ms apart at three quarters of the width. y goes from 400 to 250 in 50 px
        // steps, so this is an upward drag on the right side of the player.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            player.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, player.width * 0.75f, 400f - i * 50, 0))
        }
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC)) // dragged up: louder
        // Locking must hide the playback controls and leave only the unlock button.
        compose.onNodeWithContentDescription("Bloquear Tela").performClick()
        compose.onNodeWithContentDescription("Voltar 15s").assertDoesNotExist()
        compose.onNodeWithContentDescription("Desbloquear").assertExists()
        // userLeaving() sends the user-leave hint; with a channel playing, the activity must enter
        // picture-in-picture.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        // Back from the player, even in picture-in-picture, must clear the selected channel.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(null, viewModel.selectedChannel.value)
    }

    @Test fun leavingWithoutChannelDoesNotEnterPictureInPicture() {
        launch()
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
    }

    @Test fun seriesSeasonsSortedFirstEpisodePlaysListSwitchesAndHeartMarksSeries() {
        launch()
        login("XTREAM", base)
        viewModel.openSeries(viewModel.seriesList.value.single())
        waitFor { viewModel.selectedChannel.value != null }
        // Seasons must come out in ascending order.
        assertEquals(listOf(1, 2), viewModel.seriesSeasons.value.map { it.number })
        // Opening a series must start its first episode straight away.
        assertEquals("$base/series/demo/demo/101.mp4", viewModel.selectedChannel.value!!.streamUrl)
        compose.onNodeWithContentDescription("Favorito").performClick()
        // The heart must mark the series itself (id "10", type SERIES), not the episode that is
        // playing.
        waitFor { viewModel.favorites.value.any { it.streamId == "10" && it.type == "SERIES" } }
        compose.onNodeWithText("Canais").performClick()
        compose.onNodeWithText("T1 E2").performClick()
        assertEquals("102", viewModel.selectedChannel.value!!.id)
    }

    @Test fun settingsAreReadBackAndBlockedCategoriesHideTheirChannels() {
        launch()
        login("M3U", "$base/playlist.m3u")
        viewModel.setAccentColor("#1E88E5")
        viewModel.setBufferPreset(100, 5000, 120000)
        viewModel.setHardwareDecoding(false)
        // Blocking "Esportes" leaves a single live channel, so both sports channels must disappear
        // from the list.
        viewModel.toggleBlockedCategory("Esportes")
        waitFor { viewModel.liveChannels.value.size == 1 }
        compose.onNodeWithText("Esportes Extra").assertDoesNotExist()
        controller.destroy()
        launch()
        // After relaunching, every setting must read back with the values set before.
        assertEquals(listOf("#1E88E5", 100, 5000, 120000, false), with(viewModel) {
            listOf(accentColorHex.value, bufferSize.value, bufferStartMs.value, bufferMaxMs.value, hardwareDecoding.value)
        })
        // The blocked category must also drop out of the category list.
        waitFor { viewModel.categories.value.map { it.id } == listOf("Notícias") }
        viewModel.toggleBlockedCategory("Esportes")
        // Unblocking must bring back all three live channels.
        waitFor { viewModel.liveChannels.value.size == 3 }
        compose.onNodeWithText("Esportes Extra").assertExists()
    }
}
