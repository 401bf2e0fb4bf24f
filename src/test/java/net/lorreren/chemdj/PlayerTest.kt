/*
 * Checks playback through what the screen and the service's notification showed: playing and
 * queueing rows, the transport buttons and the notification's actions. Every stream is
 * LibraryServer's silent WAV. Screens come from Host.shots, which fills as the now-playing line
 * changes. Nothing moves except while idle runs, so every check waits on a condition.
 */
package net.lorreren.chemdj

import android.app.NotificationManager
import net.lorreren.chemdj.player.ChemPlayerService.Companion.NOTIF_ID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * These tests read the screens that the app showed ([Host.shots]) and move through the queue while
 * nothing plays.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val library = LibraryServer()

    @After
    fun stop() = library.server.shutdown()

    /**
     * Clears shots whether or not the screen was found, so the next check sees only later screens.
     */
    private fun Host.shows(shot: String) = idle { shot in shots }.also { shots.clear() }

    @Test
    fun playingARowQueuesTheListFromThatRow() = library.start().use { h ->
        h.click(R.id.btnPlayItem, h.row(1))
        // Playing shows Pausar on the button and keeps the screen on.
        assertTrue(h.shows("Dos - Ana (☆☆☆☆☆)|Pausar|true"))
        // All three rows are queued in list order, with Dos, the row tapped, at index 1.
        assertEquals(listOf("1", "2", "3"), (0..2).map { h.player.getMediaItemAt(it).mediaId })
        // Each item streams from the server's URL for its id.
        assertEquals("${library.url}/api/tracks/2/stream", h.player.getMediaItemAt(1).localConfiguration!!.uri.toString())
    }

    @Test
    fun queueingAddsTheSongAtTheEnd() = library.start().use { h ->
        h.click(R.id.btnQueueItem, h.row(2))
        assertTrue(h.idle { h.player.mediaItemCount == 1 })
        assertEquals("3", h.player.getMediaItemAt(0).mediaId)
        assertEquals("Añadida a la cola", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun transportButtonsDriveThePlayer() = library.start().use { h ->
        (0..2).forEach { h.click(R.id.btnQueueItem, h.row(it)) }
        // Queueing all three leaves the player paused on Uno.
        assertTrue(h.idle { h.player.mediaItemCount == 3 })
        h.click(R.id.btnNext)
        // Next moves to Dos without playing: the button still reads Play and the screen-on flag is
        // off.
        assertTrue(h.shows("Dos - Ana (☆☆☆☆☆)|Play|false"))
        h.click(R.id.btnPrev)
        assertTrue(h.shows("Uno - Ana (☆☆☆☆☆)|Play|false"))
        h.click(R.id.btnPlayPause)
        assertTrue(h.shows("Uno - Ana (☆☆☆☆☆)|Pausar|true"))
        // Checked again after shots was cleared, so the label is still Pausar once playback
        // settles.
        assertTrue(h.idle { h.text(R.id.btnPlayPause) == "Pausar" })
        h.click(R.id.btnPlayPause)
        // Pausing clears playWhenReady and brings the label back to Play.
        assertTrue(h.idle { !h.player.playWhenReady && h.text(R.id.btnPlayPause) == "Play" })
    }

    @Test
    fun serviceNotificationShowsTheSongAndItsActionsDriveThePlayer() {
        // Created outside use so the notification can be checked after close.
        val h = library.start()
        val notifications = shadowOf(h.app.getSystemService(NotificationManager::class.java))
        // The title, the text and the middle action's label; null when no notification is posted.
        fun shown() = notifications.getNotification(NOTIF_ID)?.let { n -> "${n.extras.getString("android.title")}|${n.extras.getString("android.text")}|${n.actions[1].title}" }
        h.use {
            // Before any song, the service already shows a placeholder with a Play action.
            assertEquals("ChemDJ|Reproducción|Play", shown())
            val open = shadowOf(notifications.getNotification(NOTIF_ID).contentIntent).savedIntent
            // Tapping the notification opens MainActivity.
            assertEquals(MainActivity::class.java.name, open.component!!.className)
            (0..2).forEach { h.click(R.id.btnQueueItem, h.row(it)) }
            assertTrue(h.idle { shown() == "Uno|Ana • ☆☆☆☆☆|Play" })
            val n = notifications.getNotification(NOTIF_ID)
            assertEquals(listOf("Anterior", "Play", "Siguiente"), n.actions.map { it.title })
            // The right action moves to the next item and the left one back; both stay paused.
            n.actions[2].actionIntent.send()
            assertTrue(h.idle { h.player.currentMediaItemIndex == 1 && shown() == "Dos|Ana • ☆☆☆☆☆|Play" })
            n.actions[0].actionIntent.send()
            assertTrue(h.idle { h.player.currentMediaItemIndex == 0 && shown() == "Uno|Ana • ☆☆☆☆☆|Play" })
            h.click(R.id.btnPlayItem, h.row(0))
            // While playing the notification reads Pausa, though the app's button reads Pausar.
            assertTrue(h.idle { shown() == "Uno|Ana • ☆☆☆☆☆|Pausa" && h.player.isPlaying })
            n.actions[1].actionIntent.send()
            assertTrue(h.idle { !h.player.playWhenReady && shown()!!.endsWith("|Play") })
        }
        // Closing the Host destroys the service, and its notification goes with it.
        assertNull(notifications.getNotification(NOTIF_ID))
    }
}
