package net.lorreren.chemdj

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.media3.session.MediaSessionService
import java.time.Duration
import net.lorreren.chemdj.player.ChemPlayerService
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
    val service = Robolectric.buildService(ChemPlayerService::class.java).create()
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity get() = controller.get()

    init {
        val edit = app.getSharedPreferences("chemdj_native", Context.MODE_PRIVATE).edit()
        (prefs + ("baseUrl" to baseUrl)).forEach { (k, v) -> edit.putString(k, v) }
        edit.commit()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ChemPlayerService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        controller.setup()
        // The controller's first update writes the now-playing line: the session is connected then.
        idle { text(R.id.tvNowPlaying).isNotEmpty() }
    }

    /** Runs the main looper in short steps, delivering started-service intents, until [done] or [steps] ran. */
    fun idle(steps: Int = 250, done: () -> Boolean): Boolean {
        repeat(steps) {
            while (true) service.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 0)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun click(id: Int, root: View = activity.window.decorView) = root.findViewById<View>(id).performClick()

    /** Row [i] of the song list, scrolled to and laid out. */
    fun row(i: Int): View {
        val list = activity.findViewById<RecyclerView>(R.id.rvSongs)
        list.scrollToPosition(i)
        idle(5) { false }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    override fun close() {
        controller.pause().stop().destroy()
        service.destroy()
    }
}
