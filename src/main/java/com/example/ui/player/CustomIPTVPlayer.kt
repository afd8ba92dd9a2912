/*
 * Plays one channel, movie or episode in a full-screen Media3 player with a custom overlay. A new
 * ExoPlayer is built for each stream URL from the buffer and decoder settings. It saves progress
 * and is released when the URL changes or the composable leaves. The overlay shows the title and
 * current programme, seek and lock buttons, a side list of channels or season episodes, an error
 * card and, for series, a next-episode card. Gesture, volume and key handler objects write into
 * the same remembered state.
 */
package com.example.ui.player

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.GestureDetector
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.model.EpgProgram
import com.example.model.IPTVChannel
import com.example.model.IPTVSeason
import kotlinx.coroutines.delay

/** "MM:SS", or "H:MM:SS" from an hour on. */
fun formatTime(ms: Long): String {
    // Negative input is clamped to 0 and milliseconds are dropped. For example, 3 725 000 ms is
    // 3725 s and gives 1:02:05, while 65 000 ms gives 01:05.
    val total = ms.coerceAtLeast(0) / 1000
    val (h, m, s) = Triple(total / 3600, total % 3600 / 60, total % 60)
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

private fun buildPlayer(context: Context, bufferSize: Int, bufferStartMs: Int, bufferMaxMs: Int, useHardwareDecoding: Boolean): ExoPlayer {
    // bufferSize is in megabytes, so 50 becomes 52 428 800 target bytes; the product is an Int, so
    // it fits only below 2048. The minimum buffer, the start threshold and the rebuffer threshold
    // all use bufferStartMs.
    val loadControl = DefaultLoadControl.Builder()
        .setTargetBufferBytes(bufferSize * 1024 * 1024)
        .setBufferDurationsMs(bufferStartMs, bufferMaxMs, bufferStartMs, bufferStartMs)
        .build()
    // Decoder fallback lets playback try another decoder when the first one fails to initialise.
    val renderers = DefaultRenderersFactory(context).setEnableDecoderFallback(true)
    // With hardware decoding off, only software-only decoders are offered; a format that has none
    // gets no decoder.
    if (!useHardwareDecoding) renderers.setMediaCodecSelector { mime, secure, tunneling ->
        MediaCodecUtil.getDecoderInfos(mime, secure, tunneling).filter { it.softwareOnly }
    }
    return ExoPlayer.Builder(context, renderers)
        .setLoadControl(loadControl)
        .setMediaSourceFactory(DefaultMediaSourceFactory(CronetUtil.dataSourceFactory()))
        .build()
}

/**
 * The playing entry is tinted with the primary colour and the focused entry gets a dark
 * background. Focus, key and click events go to the handlers passed in.
 */
@Composable
private fun ListEntry(ch: IPTVChannel, playingId: String, onFocus: (FocusState) -> Unit, onKey: (KeyEvent) -> Boolean, onClick: () -> Unit, focused: Boolean) =
    Text(ch.name, color = if (ch.id == playingId) MaterialTheme.colorScheme.primary else Color.White,
        modifier = Modifier.fillMaxWidth().background(if (focused) Color.DarkGray else Color.Transparent)
            .onFocusChanged(onFocus).onKeyEvent(onKey).clickable(onClick = onClick).padding(12.dp))

@Composable
fun CustomIPTVPlayer(
    channel: IPTVChannel,
    onBack: () -> Unit,
    onSaveProgress: (Long, Long) -> Unit,
    initialPositionMs: Long,
    adjacentChannels: List<IPTVChannel>,
    seriesSeasons: List<IPTVSeason>,
    currentEpgList: List<EpgProgram>,
    bufferSize: Int,
    bufferStartMs: Int,
    bufferMaxMs: Int,
    useHardwareDecoding: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onNavigateTo: (IPTVChannel) -> Unit
) {
    val context = LocalContext.current
    // Computed once: the leanback feature marks a TV, and the resulting mode string is passed to
    // the list focus and key handlers.
    val deviceLayoutMode = remember { if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) "TV" else "PHONE" }
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    val playbackState = remember { mutableStateOf(Player.STATE_IDLE) }
    val totalDuration = remember { mutableStateOf(0L) }
    val currentPosition = remember { mutableStateOf(0L) }
    val isPlaying = remember { mutableStateOf(false) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    val showControls = remember { mutableStateOf(true) }
    val isLocked = remember { mutableStateOf(false) }
    val zoom = remember { mutableStateOf(false) }
    val showList = remember { mutableStateOf(false) }
    // Keyed on channel, so dismissing the next-episode card lasts only for the current episode.
    val nextDismissed = remember(channel) { mutableStateOf(false) }
    val showGestureHUD = remember { mutableStateOf(false) }
    val gestureHUDText = remember { mutableStateOf("") }
    val gestureHUDProgress = remember { mutableStateOf(0f) }
    // Clamped to at least 1 so the division below never divides by zero. Volume is kept as a
    // fraction from 0 to 1.
    val maxVolume = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat().coerceAtLeast(1f) }
    val currentVolume = remember { mutableFloatStateOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxVolume) }
    val isMuted = remember { mutableStateOf(currentVolume.floatValue == 0f) }
    val playerFocusRequester = remember { FocusRequester() }
    val listFocusRequester = remember { FocusRequester() }

    // Keyed on the stream URL: a new URL disposes the old player, saving its position first,
    // before the next one is built. The buffer and decoder parameters are read only here, so
    // changing them takes effect on the next stream.
    DisposableEffect(channel.streamUrl) {
        val player = buildPlayer(context, bufferSize, bufferStartMs, bufferMaxMs, useHardwareDecoding)
        player.addListener(PlayerStateListener(player, playbackState, totalDuration, isPlaying, playbackError))
        player.setMediaItem(MediaItem.fromUri(channel.streamUrl))
        // Seeking before prepare makes playback start at the saved position; a value of 0 or less
        // starts from the beginning.
        if (initialPositionMs > 0) player.seekTo(initialPositionMs)
        player.prepare()
        player.playWhenReady = true
        playbackError.value = null
        exoPlayer.value = player
        onDispose {
            // duration is negative while it is unknown, for example on live streams, so it is
            // clamped to 0 before saving.
            onSaveProgress(player.currentPosition, player.duration.coerceAtLeast(0))
            player.release()
            exoPlayer.value = null
        }
    }
    DisposableEffect(Unit) {
        val observer = VolumeObserver(audioManager, maxVolume, currentVolume, isMuted, Handler(Looper.getMainLooper()))
        // Listens for system settings changes, including descendant URIs, to follow the volume;
        // the observer is removed on dispose.
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
        onDispose { context.contentResolver.unregisterContentObserver(observer) }
    }
    // Position for the controls every second, and the progress saved every 10 s while playing.
    LaunchedEffect(exoPlayer.value) {
        // Restarts whenever the player changes, and ends at once when there is no player.
        val player = exoPlayer.value ?: return@LaunchedEffect
        var ticks = 0
        while (true) {
            currentPosition.value = player.currentPosition
            // ++ticks runs only while playing, because && short-circuits, so saves happen every 10
            // playing seconds. For example, pausing at tick 7 keeps the count at 7, so the next
            // save comes after 3 more seconds of play.
            if (isPlaying.value && ++ticks % 10 == 0) onSaveProgress(player.currentPosition, player.duration.coerceAtLeast(0))
            delay(1000)
        }
    }
    // Each new HUD text restarts the 1.2 s timer; showing the same text again does not restart it.
    LaunchedEffect(gestureHUDText.value) { delay(1200); showGestureHUD.value = false }
    // Both focus requests run, in order, every time the list opens or closes.
    LaunchedEffect(showList.value) {
        ChannelListFocusRequest(deviceLayoutMode, listFocusRequester, showList)(this)
        EpisodeListFocusRequest(deviceLayoutMode, listFocusRequester, showList)(this)
    }
    // Back closes the side list first and leaves the player only when the list is hidden.
    BackHandler { if (showList.value) showList.value = false else onBack() }

    Box(Modifier.fillMaxSize().background(Color.Black).focusRequester(playerFocusRequester).focusable()) {
        // The view is created once. Its factory wires the gesture listener to the shared state,
        // and update attaches the current player and switches between zoom and fit.
        AndroidView(
            factory = { ctx ->
                val detector = GestureDetector(ctx, PlayerGestureListener(ctx, ctx as? Activity, audioManager, showGestureHUD, gestureHUDText,
                    gestureHUDProgress, currentVolume, isMuted, totalDuration, exoPlayer, currentPosition, showControls))
                PlayerView(ctx).apply {
                    useController = false
                    // Every touch goes to the gesture detector and is reported as consumed, so the
                    // view does no default touch handling.
                    setOnTouchListener { _, event -> detector.onTouchEvent(event); true }
                }
            },
            update = {
                it.player = exoPlayer.value
                it.resizeMode = if (zoom.value) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
            },
            modifier = Modifier.fillMaxSize()
        )

        if (showGestureHUD.value) {
            Column(Modifier.align(Alignment.Center).background(Color(0xAA000000)).padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(gestureHUDText.value, color = Color.White)
                LinearProgressIndicator(progress = { gestureHUDProgress.value }, modifier = Modifier.width(160.dp).padding(top = 8.dp))
            }
        }

        // While locked, only the unlock button is drawn and the other on-screen controls are
        // hidden.
        if (isLocked.value) {
            IconButton(onClick = { isLocked.value = false }, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp), content = CustomIPTVPlayerComposables.unlockIcon)
        } else if (showControls.value) {
            val now = System.currentTimeMillis()
            // The current programme is the first one whose start is at or before now and whose end
            // is after now. With none, no Agora line is drawn.
            val programme = currentEpgList.firstOrNull { now >= it.start && now < it.end }
            Column(Modifier.fillMaxSize().background(Color(0x66000000)).padding(16.dp), verticalArrangement = Arrangement.SpaceBetween) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack, content = CustomIPTVPlayerComposables.backIcon)
                    Column(Modifier.weight(1f)) {
                        Text(channel.name, color = Color.White, style = MaterialTheme.typography.titleLarge)
                        programme?.let { Text("Agora: ${it.title}", color = Color.LightGray) }
                    }
                    if (isMuted.value) Icon(Icons.Rounded.VolumeOff, contentDescription = "Mudo", tint = Color.White)
                    IconButton(onClick = onToggleFavorite) {
                        Icon(if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, contentDescription = "Favorito", tint = MaterialTheme.colorScheme.primary)
                    }
                    IconButton(onClick = { isLocked.value = true }, content = CustomIPTVPlayerComposables.lockIcon)
                    IconButton(onClick = { zoom.value = !zoom.value }, content = CustomIPTVPlayerComposables.fullscreenIcon)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    // Rewinding clamps at 0, while the forward button adds 15 s without any upper
                    // bound.
                    IconButton(onClick = { exoPlayer.value?.let { it.seekTo((it.currentPosition - 15000).coerceAtLeast(0)) } }, content = CustomIPTVPlayerComposables.rewind15Icon)
                    Spacer(Modifier.width(48.dp))
                    IconButton(onClick = { exoPlayer.value?.let { it.seekTo(it.currentPosition + 15000) } }, content = CustomIPTVPlayerComposables.forward15Icon)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A duration of 0 or less counts as unknown, so only the position is shown,
                    // for example 01:05 instead of 01:05 / 45:00.
                    val duration = totalDuration.value.takeIf { it > 0 }
                    Text(formatTime(currentPosition.value) + (duration?.let { " / " + formatTime(it) } ?: ""), color = Color.White, modifier = Modifier.weight(1f))
                    Button(onClick = { showList.value = true }, content = CustomIPTVPlayerComposables.channelsButton)
                }
            }
        }

        playbackError.value?.let { message ->
            Card(Modifier.align(Alignment.Center).padding(24.dp)) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(message)
                    Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Retry clears the error and prepares the same player again, keeping its
                        // media item.
                        Button(onClick = { playbackError.value = null; exoPlayer.value?.prepare() }, content = CustomIPTVPlayerComposables.tryAgainButtonText)
                        OutlinedButton(onClick = onBack, content = CustomIPTVPlayerComposables.cancelButton)
                    }
                }
            }
        }

        if (showList.value) {
            Column(Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(320.dp).background(Color(0xEE101010)).padding(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (channel.type == "SERIES") "Episódios" else "Canais", color = Color.White, modifier = Modifier.weight(1f))
                    TextButton(onClick = { showList.value = false }, content = CustomIPTVPlayerComposables.closeIcon)
                }
                if (channel.type == "SERIES") {
                    // The chip starts on the season that contains the playing episode and resets
                    // when the channel changes. If no season matches it is null, and no episodes
                    // show until a chip is chosen.
                    val season = remember(channel) { mutableStateOf(seriesSeasons.firstOrNull { s -> s.episodes.any { it.id == channel.id } }?.number) }
                    LazyRow {
                        item(content = CustomIPTVPlayerComposables.spacerItem)
                        items(seriesSeasons) { s ->
                            FilterChip(season.value == s.number, onClick = { season.value = s.number }, label = { Text("Temporada ${s.number}") })
                        }
                        item(content = CustomIPTVPlayerComposables.spacerItem)
                    }
                    LazyColumn(Modifier.focusRequester(listFocusRequester)) {
                        // Only the chosen season's episodes are listed; a season number that
                        // matches nothing gives an empty list.
                        items(seriesSeasons.firstOrNull { it.number == season.value }?.episodes ?: emptyList()) { ep ->
                            val focused = remember { mutableStateOf(false) }
                            ListEntry(ep, channel.id, EpisodeListFocusHandler(focused), EpisodeListKeyHandler(onNavigateTo, ep, deviceLayoutMode, playerFocusRequester, showList),
                                EpisodeListClickHandler(onNavigateTo, ep, showList), focused.value)
                        }
                    }
                } else {
                    LazyColumn(Modifier.focusRequester(listFocusRequester)) {
                        items(adjacentChannels) { ch ->
                            val focused = remember { mutableStateOf(false) }
                            ListEntry(ch, channel.id, ChannelRowFocusHandler(focused), ChannelKeyHandler(onNavigateTo, ch, deviceLayoutMode, playerFocusRequester, showList),
                                ChannelClickHandler(onNavigateTo, ch, showList), focused.value)
                        }
                    }
                }
            }
        }

        // next is the entry after the current one in adjacentChannels. There is none when the
        // current id is missing or last.
        val next = adjacentChannels.dropWhile { it.id != channel.id }.getOrNull(1)
        // The card shows only for series, once playback has ended, when a next entry exists and it
        // has not been dismissed.
        if (channel.type == "SERIES" && playbackState.value == Player.STATE_ENDED && next != null && !nextDismissed.value) {
            Card(Modifier.align(Alignment.BottomEnd).padding(24.dp)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Próximo: ${next.name}", modifier = Modifier.padding(end = 12.dp))
                    Button(onClick = { onNavigateTo(next) }, content = CustomIPTVPlayerComposables.watchNowButton)
                    IconButton(onClick = { nextDismissed.value = true }, content = CustomIPTVPlayerComposables.closeIconLightGray)
                }
            }
        }
    }
}
