/*
 * Hosts the whole app in one activity: it hides the system bars, starts the network engine,
 * schedules a background sync every 12 hours and asks for notification permission, then sets up
 * the Compose tree. Screens come from an IPTVViewModel shared with the activity, whose flows drive
 * what is shown: currentScreen picks the routed content, and selectedChannel shows a player
 * overlay above it. The same selectedChannel value decides whether leaving the app switches to
 * picture-in-picture. A loading splash overlay, driven by isLoadingApp, is drawn above the content
 * and the player. The player's start position and favorite state are worked out here from watch
 * history and favorites before the player is built.
 */
package com.example

import android.app.PictureInPictureParams
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandIn
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.work.Constraints
import androidx.work.NetworkType
import com.example.ui.IPTVViewModel
import com.example.ui.Screen
import com.example.ui.components.PremiumBackground
import com.example.ui.player.CronetUtil
import com.example.ui.player.CustomIPTVPlayer
import com.example.ui.screens.SplashScreen
import com.example.ui.theme.MatteBlack
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {

    /**
     * Bars that came back while focus was elsewhere, such as during a dialog or another window,
     * are hidden again once this window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // Lets content draw edge to edge into the areas the bars would otherwise take.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars only for a moment instead of leaving immersive mode for good.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Runs when the user leaves the activity of their own accord, such as by pressing Home.
     * Picture-in-picture needs API 26 (O), so older devices just go to the background.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANT: Fetch the ViewModel using the same key or via activity viewModels delegate
            // Since we are inside MainActivity, "by viewModels()" will share the same instance
            // as "viewModel()" in the Compose hierarchy of this activity!
            val viewModel: IPTVViewModel by viewModels()
            // A null value means no player is open, so the app goes to the background normally
            // instead of shrinking into a window.
            val selectedChannel = viewModel.selectedChannel.value
            if (selectedChannel != null) {
                // Throw in a 16:9 video playback format ratio
                val params = PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .build()
                // The 16:9 ratio sets the shape of the floating window.
                enterPictureInPictureMode(params)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install the splash screen before super.onCreate so it shows right at launch
        val splashScreen = installSplashScreen()
        // The splash screen has to be installed before this call, so the order of these two lines
        // matters.
        super.onCreate(savedInstanceState)

        // Hiding the bars before setContent makes the first frame immersive too.
        hideSystemUI()

        // 1. Initialize Network Engine early
        CronetUtil.init(this)

        // 2. Enqueue Periodic Background Work (12 Hours)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // The job repeats every 12 hours and runs only while a network connection is available.
        val periodicSyncRequest = androidx.work.PeriodicWorkRequestBuilder<com.example.worker.SyncWorker>(
            12, java.util.concurrent.TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()
        // KEEP means that if work named IPTV_SYNC_WORK is already scheduled, the existing schedule
        // stays. Each launch therefore neither restarts the 12-hour cycle nor adds a duplicate
        // job.
        androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "IPTV_SYNC_WORK",
            androidx.work.ExistingPeriodicWorkPolicy.KEEP,
            periodicSyncRequest
        )

        // Request POST_NOTIFICATIONS for Android 13+ if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The launcher has to be registered before the activity is started, which is why this
            // happens in onCreate. The callback ignores the result, so a denial just leaves
            // notifications off.
            val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }
            launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }

        setContent {
            // This gets the same activity-scoped instance that onUserLeaveHint reads through
            // viewModels().
            val viewModel: IPTVViewModel = viewModel()
            val accentColorHex by viewModel.accentColorHex.collectAsState()
            // Keying on the hex string means the color is parsed again only when the accent
            // setting changes. The string must be in a form parseColor accepts, such as #RRGGBB,
            // or parsing throws.
            val currentAccentColor = remember(accentColorHex) {
                Color(android.graphics.Color.parseColor(accentColorHex))
            }
            MyApplicationTheme(
                accentColor = currentAccentColor
            ) {
                // Each collectAsState subscription recomposes this block whenever its flow emits a
                // new value.
                val currentScreen by viewModel.currentScreen.collectAsState()
                val selectedChannel by viewModel.selectedChannel.collectAsState()
                val currentEPGList by viewModel.currentEPG.collectAsState()
                val activeAccount by viewModel.activeAccount.collectAsState()
                val seriesSeasons by viewModel.seriesSeasons.collectAsState()
                val isLoadingApp by viewModel.isLoadingApp.collectAsState()

                // Release the system splash right away; loading is covered by the in-app splash overlay
                val keepOnScreenCondition = remember {
                    // Returning false lets the system splash go at the first frame, and the in-app
                    // overlay below takes over while loading runs.
                    androidx.core.splashscreen.SplashScreen.KeepOnScreenCondition { false }
                }
                splashScreen.setKeepOnScreenCondition(keepOnScreenCondition)

                // SPLASH and LOGIN are drawn bare, without the scaffold or the navigation bar.
                val showBottomNav = currentScreen != Screen.SPLASH && currentScreen != Screen.LOGIN

                if (showBottomNav) {
                    // The handler is enabled only away from HOME, where Back goes to the previous
                    // screen. On HOME, and on SPLASH or LOGIN where no handler is registered, Back
                    // falls through to the default activity behavior.
                    BackHandler(enabled = currentScreen != Screen.HOME) {
                        viewModel.navigateBack()
                    }
                }

                // Multi-Layers Stack wrapping Foreground/Background contexts
                PremiumBackground(modifier = Modifier.fillMaxSize()) {
                    if (!showBottomNav) {
                        MainContentRouting(
                            currentScreen = currentScreen,
                            viewModel = viewModel
                        )
                    } else {
                        // Wrap the entire Navigation Graph in Scaffold to anchor Bottom Nav safely!
                        Scaffold(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Black),
                            containerColor = MatteBlack,
                            contentWindowInsets = WindowInsets(0, 0, 0, 0)
                        ) { innerPadding ->
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                            ) {
                                Column(modifier = Modifier.fillMaxSize()) {
                                    // With weight(1f), the routed content gets whatever height is
                                    // left after the navigation bar below it is measured.
                                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                                        MainContentRouting(
                                            currentScreen = currentScreen,
                                            viewModel = viewModel
                                        )
                                    }
                                    PhoneBottomNavigationBar(
                                        currentScreen = currentScreen,
                                        onNavigate = { viewModel.navigateTo(it) }
                                    )
                                }
                            }
                        }
                    }

                    // Player overlay on top of the content
                    val watchHistory by viewModel.watchHistory.collectAsState(initial = emptyList())
                    // Until the first emission these lists are empty, so a player opened earlier
                    // starts from 0 and shows the item as not a favorite.
                    val favorites by viewModel.favorites.collectAsState(initial = emptyList())
                    // The buffer and decoder settings are passed straight to the player.
                    val bufferSize by viewModel.bufferSize.collectAsState()
                    val bufferStartMs by viewModel.bufferStartMs.collectAsState()
                    val bufferMaxMs by viewModel.bufferMaxMs.collectAsState()
                    val hardwareDecoding by viewModel.hardwareDecoding.collectAsState()

                    AnimatedVisibility(
                        visible = selectedChannel != null,
                        modifier = Modifier.pointerInput(Unit) {},
                        enter = fadeIn() + expandIn(),
                        exit = fadeOut() + shrinkOut()
                    ) {
                        selectedChannel?.let { ch ->
                            val savedHistoryItem = watchHistory.find { it.streamId == ch.id }
                            // Items with no saved history start at 0.
                            val fallbackPos = savedHistoryItem?.positionMs ?: 0L
                            
                            // Automatically reset progress to 0 if it's finished or extremely close to the end (benefit the user)
                            val realFallbackPos = if (savedHistoryItem != null && savedHistoryItem.durationMs > 0) {
                                // The saved position counts as finished at 95% of the duration.
                                // For a 3,600,000 ms item, a saved position of 3,500,000 passes
                                // 3,420,000, so playback restarts at 0. An item with a duration of
                                // 0 or less skips this check and keeps its saved position.
                                if (fallbackPos >= savedHistoryItem.durationMs * 0.95) {
                                    0L
                                } else fallbackPos
                            } else fallbackPos
                            
                            // Rewind a few seconds on resume so the viewer can pick up smoothly.
                            val intelligentFallbackPos = if (realFallbackPos > 10000L && ch.type == "SERIES") {
                                // A series episode saved at 12,000 ms resumes at 7,000. Each
                                // threshold is larger than its rewind, so the result never goes
                                // below zero.
                                realFallbackPos - 5000L // Reload back 5 seconds
                            } else if (realFallbackPos > 15000L && ch.type == "MOVIE") {
                                // A movie at 60,000 ms resumes at 50,000, while one at 12,000 ms
                                // stays at 12,000 because it is under the 15,000 threshold. Other
                                // types resume exactly where they stopped.
                                realFallbackPos - 10000L // Reload back 10 seconds for movies
                            } else {
                                realFallbackPos
                            }
                            
                            // For Series, check if we are in Favorites list using the actual series' favorites entity
                            val isFavoriteStatus = if (ch.type == "SERIES" && ch.seriesId.isNotEmpty()) {
                                // An episode counts as a favorite when its parent series is
                                // favorited, matched by seriesId with type SERIES.
                                favorites.any { it.streamId == ch.seriesId && it.type == "SERIES" }
                            } else {
                                // Everything else matches by its own id together with the same
                                // type, so entries of different types that share an id don't
                                // match.
                                favorites.any { it.streamId == ch.id && it.type == ch.type }
                            }
                            
                            val adjacentList = viewModel.getAdjacentChannels(ch)
                            
                            // onBack clears the selection, which hides this overlay. onNavigateTo
                            // swaps in another item, and the player receives the neighbouring list
                            // from getAdjacentChannels.
                            CustomIPTVPlayer(
                                channel = ch,
                                onBack = { viewModel.selectChannel(null) },
                                onSaveProgress = { pos, dur -> viewModel.saveWatchProgress(ch, pos, dur) },
                                initialPositionMs = intelligentFallbackPos,
                                adjacentChannels = adjacentList,
                                seriesSeasons = seriesSeasons,
                                currentEpgList = currentEPGList,
                                bufferSize = bufferSize,
                                bufferStartMs = bufferStartMs,
                                bufferMaxMs = bufferMaxMs,
                                useHardwareDecoding = hardwareDecoding,
                                isFavorite = isFavoriteStatus,
                                onToggleFavorite = {
                                    // Sync native heart fill from inside player controls, but targeting the SERIES unit
                                    if (ch.type == "SERIES" && ch.seriesId.isNotEmpty()) {
                                        // The series is looked up in the currently loaded
                                        // seriesList. If it is not there, tapping the heart does
                                        // nothing.
                                        val targetSeries = viewModel.seriesList.value.find { it.id == ch.seriesId }
                                        if (targetSeries != null) {
                                            viewModel.toggleFavoriteSeries(targetSeries)
                                        }
                                    } else {
                                        // Items that are not series episodes toggle their own
                                        // favorite entry.
                                        viewModel.toggleFavorite(ch)
                                    }
                                },
                                onNavigateTo = { newCh ->
                                    viewModel.selectChannel(newCh)
                                }
                            )
                        }
                    }
                }

                // Splash overlay covers everything while the app is loading
                AnimatedVisibility(
                    visible = isLoadingApp,
                    modifier = Modifier.fillMaxSize(),
                    enter = fadeIn(),
                    exit = fadeOut(animationSpec = tween(400))
                ) {
                    // The overlay is declared after the background stack, so it draws above both
                    // the routed content and the player. It appears with the default fade and
                    // fades out over 400 ms.
                    SplashScreen(viewModel = viewModel)
                }
            }
        }
    }
}
