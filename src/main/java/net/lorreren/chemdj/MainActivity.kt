/*
 * Runs the app's single screen: it signs in to a ChemApi server, searches songs, and controls
 * playback through a MediaController linked to ChemPlayerService. Network and disk work goes to
 * the one-thread executor io, and results come back through runOnUiThread, so views are only
 * changed on the main thread. The controller connects asynchronously, and api stays null until a
 * restore or login, so playback and server actions do nothing until both exist. Player events go
 * through playerListener to updateNowPlayingUi, which finds the current Song by media id. Offline
 * copies live in app storage, limited by a quota in megabytes kept in prefs.
 */
package net.lorreren.chemdj

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import net.lorreren.chemdj.model.Song
import net.lorreren.chemdj.net.ChemApi
import net.lorreren.chemdj.player.ChemPlayerService
import net.lorreren.chemdj.ui.SongAdapter

import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : AppCompatActivity() {
    /**
     * Holds the token, user name, chosen base URL and offline quota; it is lazy so it is only read
     * once the activity has a context.
     */
    private val prefs by lazy { getSharedPreferences("chemdj_native", MODE_PRIVATE) }
    /**
     * With a single thread, login, search, rating saves and offline downloads run one at a time in
     * the order submitted.
     */
    private val io = Executors.newSingleThreadExecutor()

    private lateinit var loginPanel: LinearLayout
    private lateinit var playerPanel: LinearLayout
    private lateinit var etUser: EditText
    private lateinit var etPass: EditText
    private lateinit var btnLogin: Button
    private lateinit var etSearch: EditText
    private lateinit var btnSearch: Button
    private lateinit var tvNowPlaying: TextView
    private lateinit var tvOfflineStatus: TextView
    private lateinit var ratingNow: RatingBar
    private lateinit var btnPrev: Button
    private lateinit var btnPlayPause: Button
    private lateinit var btnNext: Button
    private lateinit var btnDownload: Button
    private lateinit var btnOffline: Button
    private lateinit var rvSongs: RecyclerView

    private var api: ChemApi? = null
    private lateinit var adapter: SongAdapter
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var mediaController: MediaController? = null
    // The songs handed to the player, by media id: a new search replaces the list but not the queue.
    private val playerSongs = mutableMapOf<String, Song>()

    /**
     * Registered only after the controller connects, so it also sees changes made from outside
     * this screen, such as the media notification.
     */
    private val playerListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            updateNowPlayingUi()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // The label follows the player's real state, not the last tap, so it stays right when
            // playback stops on its own.
            btnPlayPause.text = if (isPlaying) "Pausar" else "Play"
            keepScreenOn(isPlaying)
            updateNowPlayingUi()
        }
    }

    /**
     * bindViews must run before anything that touches the lateinit views; restoreSession writes to
     * etUser, and updateOfflineStatus writes to tvOfflineStatus.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        requestNotificationsPermissionIfNeeded()
        bindViews()
        bindEvents()
        initRecycler()
        initController()
        startService(Intent(this, ChemPlayerService::class.java))

        restoreSession()
        updateOfflineStatus()
    }

    private fun bindViews() {
        loginPanel = findViewById(R.id.loginPanel)
        playerPanel = findViewById(R.id.playerPanel)
        etUser = findViewById(R.id.etUser)
        etPass = findViewById(R.id.etPass)
        btnLogin = findViewById(R.id.btnLogin)
        etSearch = findViewById(R.id.etSearch)
        btnSearch = findViewById(R.id.btnSearch)
        tvNowPlaying = findViewById(R.id.tvNowPlaying)
        tvOfflineStatus = findViewById(R.id.tvOfflineStatus)
        ratingNow = findViewById(R.id.ratingNow)
        btnPrev = findViewById(R.id.btnPrev)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        btnNext = findViewById(R.id.btnNext)
        btnDownload = findViewById(R.id.btnDownload)
        btnOffline = findViewById(R.id.btnOffline)
        rvSongs = findViewById(R.id.rvSongs)
    }

    private fun bindEvents() {
        btnLogin.setOnClickListener { doLogin() }
        btnSearch.setOnClickListener { doSearch(etSearch.text.toString().trim()) }
        btnPrev.setOnClickListener { mediaController?.seekToPreviousMediaItem() }
        btnNext.setOnClickListener { mediaController?.seekToNextMediaItem() }
        btnPlayPause.setOnClickListener {
            val c = mediaController ?: return@setOnClickListener
            if (c.isPlaying) c.pause() else c.play()
        }
        btnDownload.setOnClickListener { downloadCurrentSong() }
        btnOffline.setOnClickListener { showOfflineSettings() }
        // fromUser skips rating changes made from code; this listener is later replaced by the one
        // set in updateNowPlayingUi.
        ratingNow.setOnRatingBarChangeListener { _, value, fromUser ->
            if (!fromUser) return@setOnRatingBarChangeListener
            val song = currentSong() ?: return@setOnRatingBarChangeListener
            setSongRating(song, value.toInt())
        }
    }

    private fun initRecycler() {
        adapter = SongAdapter(
            songs = mutableListOf(),
            onPlay = { idx -> playFromIndex(idx) },
            onRate = { song, rating -> setSongRating(song, rating) },
            onQueue = { song -> queueSong(song) },
            onOffline = { song -> cacheSongForOffline(song) }
        )
        rvSongs.layoutManager = LinearLayoutManager(this)
        rvSongs.adapter = adapter
    }

    /**
     * The listener runs once the connection attempt ends, so get() returns at once; if the
     * connection failed, get() throws instead of returning a controller.
     */
    private fun initController() {
        val token = SessionToken(this, ComponentName(this, ChemPlayerService::class.java))
        controllerFuture = MediaController.Builder(this, token).buildAsync()
        controllerFuture?.addListener({
            mediaController = controllerFuture?.get()
            mediaController?.addListener(playerListener)
            updateNowPlayingUi()
        }, MoreExecutors.directExecutor())
    }

    /**
     * A session is restored only when both the token and the user name are non-blank, and any
     * leftover "pass" entry is always removed. Because login saves baseUrl, a restored session
     * normally reuses that URL without pinging.
     */
    private fun restoreSession() {
        val jwt = prefs.getString("jwt", null)
        val user = prefs.getString("user", "")
        if (prefs.contains("pass")) {
            prefs.edit().remove("pass").apply()
        }
        if (!jwt.isNullOrBlank() && !user.isNullOrBlank()) {
            api = ChemApi(chooseBaseUrl()).apply { token = jwt }
            etUser.setText(user)
            showPlayer()
        }
    }

    private fun doLogin() {
        val username = etUser.text.toString().trim()
        val password = etPass.text.toString()
        if (username.isBlank() || password.isBlank()) {
            toast("Credenciales incompletas")
            return
        }
        // Disabled until the response arrives, so repeated taps cannot start parallel logins.
        btnLogin.isEnabled = false
        io.execute {
            val baseUrl = chooseBaseUrl()
            val client = ChemApi(baseUrl)
            val ok = client.login(username, password)
            runOnUiThread {
                btnLogin.isEnabled = true
                if (ok) {
                    api = client
                    // Only the token, user name and server are kept; the password is never
                    // written, and removing "pass" clears any older stored one.
                    prefs.edit()
                        .putString("jwt", client.token)
                        .putString("user", username)
                        .remove("pass")
                        .putString("baseUrl", baseUrl)
                        .apply()
                    showPlayer()
                } else {
                    toast("Login fallido")
                }
            }
        }
    }

    /**
     * A blank query is still sent. The result replaces the list shown, but the player queue is
     * left as it was.
     */
    private fun doSearch(query: String) {
        val client = api ?: return
        io.execute {
            val result = client.searchSongs(query)
            runOnUiThread {
                adapter.replaceAll(result)
                updateNowPlayingUi()
            }
        }
    }

    private fun playFromIndex(index: Int) {
        val client = api ?: return
        val controller = mediaController ?: return
        val songs = adapter.songs
        if (songs.isEmpty() || index !in songs.indices) return

        // The whole shown list becomes the queue, starting at the tapped row at position 0. For
        // example, tapping index 3 of 10 results plays the fourth song, and next or previous then
        // move through the other results.
        controller.setMediaItems(songs.map { song -> mediaItemForSong(client, song) }, index, 0L)
        controller.prepare()
        controller.play()
        updateNowPlayingUi()
    }

    private fun queueSong(song: Song) {
        val client = api ?: return
        val controller = mediaController ?: return
        // Appended to the end of the queue, so the current song and its position are not changed.
        controller.addMediaItem(mediaItemForSong(client, song))
        toast("Añadida a la cola")
    }

    // Prefers the locally cached copy over streaming when it exists.
    private fun mediaItemForSong(api: ChemApi, song: Song): MediaItem {
        // Stored so currentSong can still find this song after a new search replaces the adapter
        // list; entries are never removed.
        playerSongs[song.id] = song
        val localFile = offlineFileFor(song)
        // Checked only when the item is built, so a song cached later keeps streaming until its
        // item is rebuilt.
        val uri = if (localFile.exists()) Uri.fromFile(localFile).toString() else api.streamUrl(song)
        return MediaItem.Builder()
            .setMediaId(song.id)
            .setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(song.title)
                    .setArtist("${song.artist} • ${song.starsText()}")
                    .setAlbumTitle(song.album)
                    .build()
            )
            .build()
    }

    private fun setSongRating(song: Song, rating: Int) {
        val client = api ?: return
        // For example, 7 becomes 5 and -1 becomes 0.
        val clamped = rating.coerceIn(0, 5)
        io.execute {
            val ok = client.setRating(song, clamped)
            runOnUiThread {
                if (!ok) {
                    toast("No se pudo guardar rating")
                    return@runOnUiThread
                }
                // The local value changes only after the server accepts it; on failure the old
                // rating stays shown.
                song.userRating = clamped
                adapter.notifyDataSetChanged()
                updateNowPlayingUi()
                refreshCurrentMediaMetadata()
            }
        }
    }

    /**
     * Rebuilds the item at the current index so the player's metadata shows the new stars,
     * whichever song was just rated.
     */
    private fun refreshCurrentMediaMetadata() {
        val controller = mediaController ?: return
        val index = controller.currentMediaItemIndex
        val song = currentSong() ?: return
        val client = api ?: return
        controller.replaceMediaItem(index, mediaItemForSong(client, song))
    }

    private fun currentSong(): Song? {
        val controller = mediaController ?: return null
        val id = controller.currentMediaItem?.mediaId ?: return null
        // The adapter's Song objects are the ones the list displays, so they are checked first;
        // playerSongs covers songs queued from earlier searches.
        return adapter.songs.firstOrNull { it.id == id } ?: playerSongs[id]
    }

    private fun updateNowPlayingUi() {
        val song = currentSong()
        if (song == null) {
            tvNowPlaying.text = "Nada sonando"
            ratingNow.rating = 0f
            return
        }
        tvNowPlaying.text = "${song.title} - ${song.artist} (${song.starsText()})"
        // Detach the listener so setting the rating programmatically doesn't trigger a save.
        ratingNow.onRatingBarChangeListener = null
        ratingNow.rating = song.userRating.toFloat()
        // Captures the song shown now, so a tap on the bar rates that song even if the list
        // changes; it replaces the listener set in bindEvents.
        ratingNow.setOnRatingBarChangeListener { _, value, fromUser ->
            if (fromUser) setSongRating(song, value.toInt())
        }
    }

    private fun downloadCurrentSong() {
        val song = currentSong() ?: run {
            toast("No hay canción actual")
            return
        }
        enqueueAndroidDownload(song)
    }

    /**
     * Saves to the public Music/ChemDJ folder through the system DownloadManager. This copy is
     * separate from the offline cache, is not counted against the quota, and is never used for
     * playback.
     */
    private fun enqueueAndroidDownload(song: Song) {
        val client = api ?: return
        val url = client.streamUrl(song)
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(song.title)
            .setDescription(song.artist)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_MUSIC,
                "ChemDJ/${safeFileName(song.artist)} - ${safeFileName(song.title)}.mp3"
            )
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request)
        toast("Descarga iniciada")
    }

    private fun cacheSongForOffline(song: Song) {
        val client = api ?: return
        val target = offlineFileFor(song)
        if (target.exists()) {
            toast("Ya está offline")
            return
        }
        // Rough size estimate for one track, used to check the quota before downloading.
        val estimatedBytes = 24L * 1024L * 1024L
        // Uses the estimate, not the real size: with 2030 MB used and a 2048 MB quota, 2030 + 24 =
        // 2054 exceeds the quota, so the song is refused.
        if (offlineUsageBytes() + estimatedBytes > offlineQuotaBytes()) {
            toast("Cuota offline llena. Ajusta la cuota o limpia cache.")
            return
        }
        io.execute {
            val ok = client.downloadToFile(song, target)
            runOnUiThread {
                // The usage figure is refreshed whether the download worked or not.
                updateOfflineStatus()
                toast(if (ok) "Guardada sin conexión" else "No se pudo guardar offline")
            }
        }
    }

    private fun showOfflineSettings() {
        val editor = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(offlineQuotaMb().toString())
            hint = "Cuota MB"
        }
        AlertDialog.Builder(this)
            .setTitle("Offline")
            .setMessage("Uso actual: ${formatMb(offlineUsageBytes())} / ${offlineQuotaMb()} MB")
            .setView(editor)
            .setPositiveButton("Guardar cuota") { _, _ ->
                val quota = editor.text.toString().toLongOrNull()?.coerceIn(128, 50 * 1024) ?: DEFAULT_OFFLINE_QUOTA_MB
                prefs.edit().putLong(KEY_OFFLINE_QUOTA_MB, quota).apply()
                updateOfflineStatus()
            }
            .setNegativeButton("Cancelar", null)
            .setNeutralButton("Limpiar offline") { _, _ ->
                offlineDir().deleteRecursively()
                offlineDir().mkdirs()
                updateOfflineStatus()
            }
            .show()
    }

    // Uses the saved server if any, otherwise tries the LAN server before the remote one.
    private fun chooseBaseUrl(): String {
        val saved = prefs.getString("baseUrl", null)
        if (!saved.isNullOrBlank()) return saved
        val local = BuildConfig.CHEMDJ_FALLBACK_LOCAL_URL
        val remote = BuildConfig.CHEMDJ_BASE_URL
        return if (isPingOk(local)) local else remote
    }

    /**
     * Blocks the calling thread for at most about the connect and read timeouts. Only a 2xx
     * response counts as reachable; any exception, such as a timeout, a refused connection or a
     * malformed URL, gives false.
     */
    private fun isPingOk(url: String): Boolean {
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(1800, TimeUnit.MILLISECONDS)
                .readTimeout(2200, TimeUnit.MILLISECONDS)
                .build()
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    private fun showPlayer() {
        loginPanel.visibility = View.GONE
        playerPanel.visibility = View.VISIBLE
    }

    /**
     * Driven by isPlaying, so the screen stays awake only while audio plays, and onDestroy always
     * clears the flag.
     */
    private fun keepScreenOn(enabled: Boolean) {
        if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun requestNotificationsPermissionIfNeeded() {
        // Only Android 13 and later require notifications to be granted at runtime; the answer is
        // not waited for, and playback starts either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                7001
            )
        }
    }

    /**
     * Calls mkdirs every time, so callers can rely on the folder existing, even right after it was
     * cleared.
     */
    private fun offlineDir(): File = File(filesDir, "offline-tracks").apply { mkdirs() }

    private fun offlineFileFor(song: Song): File = File(offlineDir(), "${safeFileName(song.id)}.mp3")

    private fun offlineQuotaMb(): Long = prefs.getLong(KEY_OFFLINE_QUOTA_MB, DEFAULT_OFFLINE_QUOTA_MB)

    private fun offlineQuotaBytes(): Long = offlineQuotaMb() * 1024L * 1024L

    /**
     * Adds up the sizes of all files under the folder at any depth; this is the figure compared
     * against the quota.
     */
    private fun offlineUsageBytes(): Long {
        return offlineDir().walkTopDown()
            .filter { it.isFile }
            .map { it.length() }
            .sum()
    }

    /**
     * For example, 25165824 bytes gives "24.0 MB"; the default locale may use a comma as the
     * decimal separator.
     */
    private fun formatMb(bytes: Long): String {
        val mb = bytes / 1024.0 / 1024.0
        return String.format("%.1f MB", mb)
    }

    private fun updateOfflineStatus() {
        // Returns without doing anything if the view has not been bound yet.
        if (!::tvOfflineStatus.isInitialized) return
        tvOfflineStatus.text = "Offline: ${formatMb(offlineUsageBytes())} / ${offlineQuotaMb()} MB"
    }

    private fun safeFileName(value: String): String {
        // Every character other than ASCII letters, digits, dot, underscore, space and hyphen
        // becomes "_", and the result is cut to 120 characters; "AC/DC" becomes "AC_DC".
        return value.replace(Regex("[^A-Za-z0-9._ -]"), "_").take(120)
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The listener is removed before release so no callback reaches the views. releaseFuture also
     * handles a controller that never connected. shutdown lets tasks already queued finish but
     * accepts no new ones.
     */
    override fun onDestroy() {
        keepScreenOn(false)
        mediaController?.removeListener(playerListener)
        mediaController?.release()
        controllerFuture?.let { MediaController.releaseFuture(it) }
        io.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val KEY_OFFLINE_QUOTA_MB = "offline_quota_mb"
        private const val DEFAULT_OFFLINE_QUOTA_MB = 2048L
    }
}
