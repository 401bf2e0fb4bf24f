/*
 * Runs a foreground media playback service: an ExoPlayer wrapped in a MediaSession, with a
 * notification the service builds and posts itself. Its Prev, Play/Pause and Next buttons send
 * intents back to this service, which onStartCommand turns into player calls. updateNotification
 * is called after each such command and whenever the player's playing state or metadata changes,
 * so the notification follows the player. The inForeground flag is the state the notification code
 * and onDestroy share: the first post starts the foreground, later posts replace it under the same
 * ID, and teardown stops it only if it was started.
 */
package net.lorreren.chemdj.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import net.lorreren.chemdj.MainActivity
import net.lorreren.chemdj.R

class ChemPlayerService : MediaSessionService() {

    companion object {
        /**
         * Channel ID used both when creating the channel and when building every notification; the
         * two must match or posting fails on channel-based Android versions.
         */
        const val CHANNEL_ID = "chemdj_native_player"
        /**
         * Same ID for startForeground and later notify calls, so updates replace the foreground
         * notification instead of adding new ones.
         */
        const val NOTIF_ID = 9201
        const val ACTION_TOGGLE = "net.lorreren.chemdj.action.TOGGLE"
        const val ACTION_PLAY = "net.lorreren.chemdj.action.PLAY"
        const val ACTION_PAUSE = "net.lorreren.chemdj.action.PAUSE"
        const val ACTION_NEXT = "net.lorreren.chemdj.action.NEXT"
        const val ACTION_PREV = "net.lorreren.chemdj.action.PREV"
    }

    /**
     * Created in onCreate; every other method assumes onCreate has run.
     */
    private lateinit var player: ExoPlayer
    private var mediaSession: MediaSession? = null
    /**
     * True once startForeground has been called; decides between starting the foreground and a
     * plain notify, and whether onDestroy must stop it.
     */
    private var inForeground: Boolean = false

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updateNotification()
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            updateNotification()
        }
    }

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build().apply {
            // Network wake mode keeps the CPU and Wi-Fi awake while playing, so streamed audio
            // keeps buffering with the screen off.
            setWakeMode(C.WAKE_MODE_NETWORK)
        }
        player.addListener(playerListener)
        mediaSession = MediaSession.Builder(this, player).build()
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as after a START_STICKY restart, or an unknown action matches no branch;
        // the notification is still refreshed below.
        when (intent?.action) {
            ACTION_TOGGLE -> if (player.isPlaying) player.pause() else player.play()
            ACTION_PLAY -> player.play()
            ACTION_PAUSE -> player.pause()
            ACTION_NEXT -> player.seekToNextMediaItem()
            ACTION_PREV -> player.seekToPreviousMediaItem()
        }
        updateNotification()
        // Asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    // The service posts its own notification: media3's default one would take over the foreground
    // and remove it.
    override fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {}

    private fun ensureChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ChemDJ Playback",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            description = "Controles de reproducción de ChemDJ"
        }
        mgr.createNotificationChannel(channel)
    }

    private fun actionPendingIntent(action: String, reqCode: Int): PendingIntent {
        val i = Intent(this, ChemPlayerService::class.java).apply { this.action = action }
        return PendingIntent.getService(
            this,
            reqCode,
            i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun updateNotification() {
        // Null or blank metadata falls back to fixed text, e.g. a title of " " shows "ChemDJ".
        val title = player.mediaMetadata.title?.toString()?.takeIf { it.isNotBlank() } ?: "ChemDJ"
        val artist = player.mediaMetadata.artist?.toString()?.takeIf { it.isNotBlank() } ?: "Reproducción"
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Fixed request code 1000 with FLAG_UPDATE_CURRENT reuses one PendingIntent for opening
        // the activity.
        val openPending = PendingIntent.getActivity(
            this,
            1000,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(artist)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setOngoing(player.isPlaying)
            .setOnlyAlertOnce(true)
            .setContentIntent(openPending)
            .addAction(
                android.R.drawable.ic_media_previous,
                "Anterior",
                actionPendingIntent(ACTION_PREV, 2001),
            )
            .addAction(
                if (player.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (player.isPlaying) "Pausa" else "Play",
                actionPendingIntent(ACTION_TOGGLE, 2002),
            )
            .addAction(
                android.R.drawable.ic_media_next,
                "Siguiente",
                actionPendingIntent(ACTION_NEXT, 2003),
            )
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2),
            )
            .build()

        // Starting the foreground happens on the first post only; later calls just replace the
        // notification by ID.
        if (!inForeground) {
            startForeground(NOTIF_ID, notif)
            inForeground = true
        } else {
            val mgr = getSystemService(NotificationManager::class.java)
            mgr.notify(NOTIF_ID, notif)
        }
    }

    override fun onDestroy() {
        // Detached first so state changes during release do not repost the notification after
        // teardown has begun.
        player.removeListener(playerListener)
        if (inForeground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            inForeground = false
        }
        // The null check makes release run once; inside run, player is the session's player,
        // released before the session itself.
        mediaSession?.run {
            player.release()
            release()
            mediaSession = null
        }
        super.onDestroy()
    }
}
