/*
 * Ties the shadowed AudioTrack's reported position to the looper's clock. play starts a timer,
 * native_pause banks the time elapsed, and flush resets it. getPlaybackHeadPosition never reports
 * more frames than that time allows.
 */
package net.lorreren.chemdj

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's AudioTrack counts audio as played the moment it is written, so a song can end at any
 * speed. This one plays what was written in the looper's time, as a device does (robolectric.properties).
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedBeforeMs = 0L
    private var playingSince: Long? = null

    /**
     * Banked time plus the running time while playing: 500 ms banked and 200 ms since play gives
     * 700 ms.
     */
    private fun playedMs() = playedBeforeMs + (playingSince?.let { SystemClock.uptimeMillis() - it } ?: 0L)

    @Implementation
    override fun play() {
        super.play()
        // A second play while playing keeps the first start time, so no time is lost.
        playingSince = playingSince ?: SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        playedBeforeMs = playedMs()
        playingSince = null
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedBeforeMs = 0L
        // A flush while playing restarts the timer from now; while paused, the timer stays
        // stopped.
        playingSince = playingSince?.let { SystemClock.uptimeMillis() }
    }

    /**
     * Frames are capped at elapsed time times the rate: 1500 ms at 8000 Hz allows 12000 frames,
     * however many were written.
     */
    @Implementation
    override fun getPlaybackHeadPosition(): Int =
        minOf(super.getPlaybackHeadPosition().toLong(), playedMs() * track.sampleRate / 1000).toInt()
}
