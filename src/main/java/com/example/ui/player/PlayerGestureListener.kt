/*
 * Turns drags on a video player into brightness, volume or seek changes, and turns a single tap
 * into toggling the controls. A GestureDetector drives it: onDown clears the volume accumulator,
 * then each onScroll picks the stronger axis and, for vertical drags, the screen half where the
 * gesture began. Results go into Compose state holders passed in by the caller, such as HUD text,
 * progress, volume, mute and position. Brightness is set through the activity window, volume
 * through the music stream, and seeking through the ExoPlayer held in state.
 */
package com.example.ui.player

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs

class PlayerGestureListener(
    private val context: Context,
    private val activity: Activity?,
    private val audioManager: AudioManager,
    private val showGestureHUD: MutableState<Boolean>,
    private val gestureHUDText: MutableState<String>,
    private val gestureHUDProgress: MutableState<Float>,
    private val currentVolume: MutableFloatState,
    private val isMuted: MutableState<Boolean>,
    private val totalDuration: MutableState<Long>,
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val currentPosition: MutableState<Long>,
    private val showControls: MutableState<Boolean>
) : GestureDetector.SimpleOnGestureListener() {

    /**
     * Sums vertical scroll deltas between volume steps. It is cleared on every new gesture and
     * after every step.
     */
    var scrollYAccumulator = 0f

    override fun onDown(e: MotionEvent): Boolean {
        scrollYAccumulator = 0f
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // Without the start point, the screen half can't be chosen, so the scroll is not consumed.
        if (e1 == null) return false

        val width = context.resources.displayMetrics.widthPixels
        val height = context.resources.displayMetrics.heightPixels

        if (abs(distanceY) > abs(distanceX)) {
            // Vertical gesture: left side = brightness, right side = volume
            if (e1.x < width / 2) {
                // Brightness
                showGestureHUD.value = true
                // distanceY is positive when the finger moves up, so dragging up brightens, and a
                // full-height drag changes brightness by 1.0.
                val change = distanceY / height
                
                activity?.let {
                    val layoutParams = it.window.attributes
                    val currentBrightness = if (layoutParams.screenBrightness < 0) {
                        0.5f // no brightness override set yet; start from the middle
                    } else {
                        layoutParams.screenBrightness
                    }
                    // For example, 0.5 plus a 60 px upward drag on a 1200 px screen gives 0.55.
                    // The 0.01 floor stops the override from reaching zero.
                    val newBrightness = (currentBrightness + change).coerceIn(0.01f, 1f)
                    layoutParams.screenBrightness = newBrightness
                    // Assigning the attributes back is what applies the new brightness.
                    it.window.attributes = layoutParams
                    
                    gestureHUDText.value = "Brilho: ${(newBrightness * 100).toInt()}%"
                    gestureHUDProgress.value = newBrightness
                }
            } else {
                // Volume
                showGestureHUD.value = true
                scrollYAccumulator += distanceY
                
                // Each step moves the volume by one unit, so a 100 px upward drag made in 10 px
                // moves raises it twice.
                if (abs(scrollYAccumulator) > 40f) { // trigger every 40 pixels
                    val adjust = if (scrollYAccumulator > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjust, 0)
                    
                    val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    // For example, 6 of 15 gives 0.4, which is shown as 40%.
                    val volumePct = volume.toFloat() / maxVolume
                    
                    currentVolume.floatValue = volumePct
                    isMuted.value = (currentVolume.floatValue == 0f)
                    
                    gestureHUDProgress.value = currentVolume.floatValue
                    gestureHUDText.value = "Volume: ${(gestureHUDProgress.value * 100).toInt()}%"
                    
                    // Any excess past 40 px is dropped, not carried into the next step.
                    scrollYAccumulator = 0f
                }
            }
        } else {
            // Horizontal gesture - seek
            if (totalDuration.value > 0) {
                showGestureHUD.value = true
                // A full-width drag spans the whole duration, and negating distanceX makes a
                // rightward drag go forward. For example, 108 px right on a 1080 px screen with a
                // 600000 ms video seeks 60000 ms ahead.
                val distanceMs = (-distanceX / width * totalDuration.value).toLong()
                val player = exoPlayer.value
                if (player != null) {
                    // Clamped to the media bounds, then mirrored into currentPosition so the shown
                    // position follows the seek.
                    val targetPos = (player.currentPosition + distanceMs).coerceIn(0L, totalDuration.value)
                    player.seekTo(targetPos)
                    currentPosition.value = targetPos
                    gestureHUDText.value = "Procurar: ${formatTime(targetPos)} / ${formatTime(totalDuration.value)}"
                    gestureHUDProgress.value = targetPos.toFloat() / totalDuration.value
                }
            }
        }
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        showControls.value = !showControls.value
        return true
    }
}
