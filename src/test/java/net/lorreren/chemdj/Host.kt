/*
 * Shared set-up for the Robolectric tests. Host builds the app with its player service wired in
 * and gives helpers that act on the screen and run the looper. wav builds a playable audio body,
 * and LibraryServer answers the app's library, stream and rating requests. A test makes a
 * LibraryServer, calls start for a logged-in Host that has already searched, then clicks and waits
 * with idle. Background work moves only while idle runs, the Host must be closed, which use does,
 * and the server is shut down apart from it.
 */
package net.lorreren.chemdj

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.recyclerview.widget.RecyclerView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import net.lorreren.chemdj.player.ChemPlayerService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part that Android does at launch and Robolectric does not: ChemPlayerService is created
 * and its MediaSessionService binder handed to bindService before MainActivity starts, and the
 * startService intents that the app records are delivered to it. The saved "baseUrl" preference
 * points the app at [baseUrl], so nothing calls BuildConfig's servers. [close] destroys both.
 */
class Host(baseUrl: String, prefs: Map<String, String> = emptyMap()) : AutoCloseable {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Created here, but handed to bindService only in init, before setup.
     */
    val service = Robolectric.buildService(ChemPlayerService::class.java).create()
    /**
     * Only built here; setup in init creates the activity after the binder is registered, so
     * MainActivity's bindService reaches the service.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()

    /** What the screen showed each time the now-playing line was written: "line|play button|screen kept on". */
    val shots = mutableListOf<String>()

    init {
        // baseUrl is added last, so it overrides a baseUrl in prefs; commit writes at once, so the
        // activity reads these values during setup.
        val edit = app.getSharedPreferences("chemdj_native", Context.MODE_PRIVATE).edit()
        (prefs + ("baseUrl" to baseUrl)).forEach { (k, v) -> edit.putString(k, v) }
        edit.commit()
        // Makes any bindService for ChemPlayerService receive the service's own session binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ChemPlayerService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        controller.setup()
        // Added after setup, so texts written while the activity is created are not recorded; only
        // later writes land in shots.
        activity.findViewById<TextView>(R.id.tvNowPlaying).doAfterTextChanged {
            // The button label and the keep-screen-on flag are read at the moment of the write,
            // giving entries such as "Dos - Ana (☆☆☆☆☆)|Pausar|true" while playing.
            shots += "$it|${text(R.id.btnPlayPause)}|${activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0}"
        }
        // The controller's first update writes the now-playing line: the session is connected then.
        idle { text(R.id.tvNowPlaying).isNotEmpty() }
    }

    /** Runs the main looper in short steps, delivering started-service intents, until [done] or [steps] ran. */
    fun idle(steps: Int = 250, done: () -> Boolean): Boolean {
        repeat(steps) {
            // Every queued start intent is handed to the service before each step, since only
            // startCommand delivers them here; null from nextStartedService ends the loop.
            while (true) service.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 0)
            // Looper time moves 20 ms per step, so the default 250 steps cover 5 seconds of app
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            // The real sleep gives work on other threads, such as network calls, time to post
            // results back to the looper.
            Thread.sleep(20)
        }
        // Callers assert on this result, and idle(n) { false } just runs n steps.
        return false
    }

    /** The player that the service's session holds. */
    val player: Player get() = service.get().sessions.single().player

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /**
     * root narrows the lookup to a row's subtree; the first view with the id under it is clicked.
     */
    fun click(id: Int, root: View = activity.window.decorView) = root.findViewById<View>(id).performClick()

    /** What a user's touch on the stars does: they move, and the listener hears it from the user. */
    fun rate(bar: RatingBar, stars: Int) {
        bar.rating = stars.toFloat()
        // Setting the rating alone reports a change not made by the user, so the listener is
        // called again, reporting one that is.
        bar.onRatingBarChangeListener.onRatingChanged(bar, bar.rating, true)
    }

    fun search() {
        click(R.id.btnSearch)
        // The result is not checked, so a search that lists nothing just waits out all 250 steps.
        idle { activity.findViewById<RecyclerView>(R.id.rvSongs).adapter!!.itemCount > 0 }
    }

    /** Row [i] of the song list, scrolled to and laid out. */
    fun row(i: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.rvSongs)
        // A row that is off screen has no view holder until it is scrolled to and laid out; the !!
        // fails if row i is still unbound.
        list.scrollToPosition(i)
        idle(5) { false }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    override fun close() {
        // The activity goes down first, then the service; PlayerTest checks that this takes the
        // notification away.
        controller.pause().stop().destroy()
        service.destroy()
    }
}

/** 16-bit mono PCM WAV of [seconds] of silence: it plays under Robolectric with no codec. */
fun wav(seconds: Int): ByteArray {
    // 8000 samples a second of 2 bytes each: 60 seconds gives 960000 data bytes, which shows as
    // 0.9 MB once saved offline.
    val data = 8000 * 2 * seconds
    // A 44-byte little-endian header: the RIFF size is 36 plus the data, then a 16-byte PCM fmt
    // chunk of 1 channel at 8000 Hz, 16000 bytes a second, 2-byte frames of 16 bits, then the data
    // chunk. The bytes after it stay zero, which is silence.
    return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data).array()
}

/** A music server with the songs Uno, Dos and Tres by Ana, found by title, streaming [wav]; ratings succeed while [ratingsOk]. */
class LibraryServer(val wav: ByteArray = wav(60)) : Dispatcher() {
    /**
     * With a dispatcher there is no reply queue: each reply depends only on the request, and
     * replies never run out.
     */
    val server = MockWebServer().apply { dispatcher = this@LibraryServer }
    val url = server.url("").toString().trimEnd('/')
    /**
     * Read on each request, so a test can switch it between ratings.
     */
    var ratingsOk = true

    override fun dispatch(request: RecordedRequest): MockResponse = when {
        // Ids 1 to 3 follow title order; the filter is a case-sensitive substring match on query,
        // so "Tres" lists only Tres and an empty query lists all three.
        request.path!!.startsWith("/api/library/tracks") -> MockResponse().setBody(JSONObject().put("items",
            JSONArray(listOf("Uno", "Dos", "Tres").mapIndexed { i, t -> JSONObject().put("id", i + 1).put("title", t).put("artist", "Ana") }
                .filter { it.getString("title").contains(request.requestUrl!!.queryParameter("query")!!) })).toString())
        // Every id streams the same wav.
        request.path!!.endsWith("/stream") -> MockResponse().setBody(Buffer().write(wav))
        // Current and legacy ratings paths both succeed with an empty 200 while ratingsOk;
        // otherwise they, like anything unmatched, get 500.
        request.path!!.contains("ratings") && ratingsOk -> MockResponse()
        else -> MockResponse().setResponseCode(500)
    }

    /** The app, logged in to this server, listing its songs. */
    fun start(): Host = Host(url, mapOf("jwt" to "j1", "user" to "ana")).apply { search() }
}
