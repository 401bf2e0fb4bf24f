/*
 * Checks what a user does with listed songs: rating them, downloading through DownloadManager,
 * keeping one offline and setting the offline quota. Each test starts a logged-in Host that has
 * searched, acts on rows through Host.row and Host.click, and waits with idle for network and
 * player results to reach the screen. Toasts, the now-playing line, the player's items and the
 * files in offline-tracks are read back as the outcomes.
 */
package net.lorreren.chemdj

import android.app.AlertDialog
import android.app.DownloadManager
import android.net.Uri
import android.widget.EditText
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.RandomAccessFile
import net.lorreren.chemdj.ui.SongAdapter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * JUnit makes one instance per test, so every test gets its own server with ratingsOk true.
     */
    private val library = LibraryServer()

    @After
    fun stop() = library.server.shutdown()

    /**
     * Waits until the newest toast shows text; callers assert the result, so a timeout fails the
     * test.
     */
    private fun Host.toasted(text: String) = idle { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun ratingSavesTheStarsAndShowsThemOrToastsARefusal() = library.start().use { h ->
        val player = h.player
        // Queueing Uno makes it the current song without playing it, so the now-playing line
        // follows its rating.
        h.click(R.id.btnQueueItem, h.row(0))
        assertTrue(h.idle { player.mediaItemCount == 1 })
        library.ratingsOk = false
        // With ratingsOk false both rating endpoints answer 500, so the refusal shows and the
        // stars stay empty.
        h.rate(h.row(0).findViewById(R.id.ratingSong), 4)
        assertTrue(h.toasted("No se pudo guardar rating"))
        assertEquals("Uno - Ana (☆☆☆☆☆)", h.text(R.id.tvNowPlaying))
        library.ratingsOk = true
        h.rate(h.row(0).findViewById(R.id.ratingSong), 4)
        // Success shows in two places: the now-playing line and the session metadata's artist,
        // which carries the stars after a bullet.
        assertTrue(h.idle { h.text(R.id.tvNowPlaying) == "Uno - Ana (★★★★☆)" && player.mediaMetadata.artist == "Ana • ★★★★☆" })
        assertEquals(4f, h.row(0).findViewById<RatingBar>(R.id.ratingSong).rating)
        // The now-playing bar's own stars rate the same song, and 2 replaces 4.
        h.rate(h.activity.findViewById(R.id.ratingNow), 2)
        assertTrue(h.idle { h.text(R.id.tvNowPlaying) == "Uno - Ana (★★☆☆☆)" })
        // A new search lists Tres alone: Uno stays the current song, and rating Tres leaves it so.
        h.activity.findViewById<EditText>(R.id.etSearch).setText("Tres")
        h.click(R.id.btnSearch)
        assertTrue(h.idle { h.text(R.id.tvTitle) == "Tres" })
        assertEquals("Uno - Ana (★★☆☆☆)", h.text(R.id.tvNowPlaying))
        // Tres' Song is taken from the adapter so that its rating can be checked on the model, not
        // the screen.
        val tres = (h.activity.findViewById<RecyclerView>(R.id.rvSongs).adapter as SongAdapter).songs[0]
        h.rate(h.row(0).findViewById(R.id.ratingSong), 5)
        assertTrue(h.idle { tres.userRating == 5 })
        // Ten more steps give any wrong update time to land before the check.
        h.idle(10) { false }
        // Uno has id 1, so mediaId "1" with two stars shows that Tres' rating did not touch the
        // current song.
        assertEquals("1|Uno - Ana (★★☆☆☆)", "${player.getMediaItemAt(0).mediaId}|${h.text(R.id.tvNowPlaying)}")
    }

    @Test
    fun downloadingEnqueuesTheCurrentSongsStream() = library.start().use { h ->
        val downloads = shadowOf(h.app.getSystemService(DownloadManager::class.java))
        // With no current song, the download is refused at once, with a toast and no request.
        h.click(R.id.btnDownload)
        assertEquals("No hay canción actual", ShadowToast.getTextOfLatestToast())
        assertEquals(0, downloads.requestCount)
        h.click(R.id.btnPlayItem, h.row(1))
        assertTrue(h.idle { h.text(R.id.tvNowPlaying).startsWith("Dos - Ana") })
        h.click(R.id.btnDownload)
        // The request id is not assumed: whichever of ids 0 and 1 the shadow holds is used, and
        // firstNotNullOf throws if neither exists.
        val request = shadowOf((0L..1L).firstNotNullOf { downloads.getRequest(it) })
        // Dos has id 2, so the server's stream URL for 2 is used, with the title as title and the
        // artist as description.
        assertEquals("${library.url}/api/tracks/2/stream|Dos|Ana", "${request.uri}|${request.title}|${request.description}")
        assertTrue(request.destination.toString().endsWith("/Music/ChemDJ/Ana - Dos.mp3"))
        assertEquals("Descarga iniciada", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun keepingASongOfflineSavesItsStreamAndPlaysTheFile() = library.start().use { h ->
        h.click(R.id.btnOfflineItem, h.row(0))
        // The byte check below relies on this toast coming only after the whole stream is written.
        assertTrue(h.toasted("Guardada sin conexión"))
        val file = File(h.app.filesDir, "offline-tracks/1.mp3")
        assertArrayEquals(library.wav, file.readBytes())
        // 960044 bytes, under 1 MB, show as 0.9 MB against the default 2048 MB quota.
        assertEquals("Offline: 0.9 MB / 2048 MB", h.text(R.id.tvOfflineStatus))
        // The server's log holds the search request ahead of the stream request, so requests are
        // taken until the first stream one.
        val saved = generateSequence { library.server.takeRequest() }.first { it.path!!.endsWith("/stream") }
        // The stream is fetched with the saved jwt as a Bearer token.
        assertEquals("/api/tracks/1/stream|Bearer j1", "${saved.path}|${saved.getHeader("Authorization")}")
        h.click(R.id.btnOfflineItem, h.row(0))
        // A second save of the same row is refused with a toast, because the file exists.
        assertEquals("Ya está offline", ShadowToast.getTextOfLatestToast())
        h.click(R.id.btnPlayItem, h.row(0))
        assertTrue(h.idle { h.player.mediaItemCount == 3 })
        // All three rows are queued, and the first item points at the saved file instead of the
        // stream URL.
        assertEquals(Uri.fromFile(file), h.player.getMediaItemAt(0).localConfiguration!!.uri)
    }

    @Test
    fun offlineSettingsKeepTheQuotaInRangeAndEmptyTheFolder() = library.start().use { h ->
        fun dialog(): AlertDialog {
            // Each call opens the settings dialog again, so every round gets a fresh dialog and
            // input.
            h.click(R.id.btnOffline)
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        assertEquals("Uso actual: 0.0 MB / 2048 MB", shadowOf(dialog()).message)
        // Typed text with the quota it gives: 99999 is cut to 51200 and 10 is raised to 128, while
        // text that is not a number gives the default 2048 even after 128 was set.
        for ((typed, quota) in listOf("99999" to 51200, "10" to 128, "abc" to 2048, "128" to 128)) {
            val d = dialog()
            (shadowOf(d).view as EditText).setText(typed)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            h.idle(5) { false }
            assertEquals("Offline: 0.0 MB / $quota MB", h.text(R.id.tvOfflineStatus))
        }
        // 110 shl 20 is a 110 MB file; with it in the folder and the 128 MB quota set last, saving
        // a 0.9 MB song is refused and leaves no file.
        RandomAccessFile(File(h.app.filesDir, "offline-tracks/big.mp3"), "rw").use { it.setLength(110L shl 20) }
        h.click(R.id.btnOfflineItem, h.row(0))
        assertEquals("Cuota offline llena. Ajusta la cuota o limpia cache.", ShadowToast.getTextOfLatestToast())
        assertFalse(File(h.app.filesDir, "offline-tracks/1.mp3").exists())
        // The neutral button empties the folder, the big file included.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        h.idle(5) { false }
        assertEquals(0, File(h.app.filesDir, "offline-tracks").list()!!.size)
        // Emptying the folder leaves the 128 MB quota as it was.
        assertEquals("Offline: 0.0 MB / 128 MB", h.text(R.id.tvOfflineStatus))
    }
}
