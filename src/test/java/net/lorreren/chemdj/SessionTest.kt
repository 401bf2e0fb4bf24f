/*
 * Checks logging in and a restored session against a bare MockWebServer that answers queued
 * replies in order. It covers the login request and the preferences it saves, the refusals of
 * empty and wrong credentials, and a search sent with a saved token.
 */
package net.lorreren.chemdj

import android.content.Context
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val server = MockWebServer()
    private val url = server.url("").toString().trimEnd('/')

    @After
    fun stop() = server.shutdown()

    /**
     * Fills both fields directly and clicks; waiting for the reply is left to the caller.
     */
    private fun Host.login(user: String, pass: String) {
        activity.findViewById<TextView>(R.id.etUser).text = user
        activity.findViewById<TextView>(R.id.etPass).text = pass
        click(R.id.btnLogin)
    }

    /**
     * The player panel shows only with a session, so it stands for being logged in.
     */
    private fun Host.playerShown() = activity.findViewById<View>(R.id.playerPanel).visibility == View.VISIBLE

    @Test
    fun logsInAndSavesTheSession() = Host(url).use { h ->
        server.enqueue(MockResponse().setBody("""{"token":"t1"}"""))
        h.login("ana", "secreto")
        assertTrue(h.idle { h.playerShown() })
        val req = server.takeRequest()
        assertEquals("/api/auth/login", req.path)
        val body = JSONObject(req.body.readUtf8())
        assertEquals("ana" to "secreto", body.getString("username") to body.getString("password"))
        val prefs = h.app.getSharedPreferences("chemdj_native", Context.MODE_PRIVATE)
        // Token, user and server URL are all kept in chemdj_native, the same keys the
        // restored-session test presets.
        assertEquals(listOf("t1", "ana", url), listOf("jwt", "user", "baseUrl").map { prefs.getString(it, null) })
    }

    @Test
    fun refusesIncompleteAndWrongCredentials() = Host(url).use { h ->
        h.login("ana", "")
        // An empty password is refused before any request is sent.
        assertEquals("Credenciales incompletas", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)
        server.enqueue(MockResponse().setResponseCode(401))
        h.login("ana", "mala")
        assertTrue(h.idle { ShadowToast.getTextOfLatestToast() == "Login fallido" })
        // After a 401 the player panel stays hidden.
        assertTrue(!h.playerShown())
    }

    @Test
    fun restoredSessionSearchesWithItsTokenAndBindsRows() = Host(url, mapOf("jwt" to "j1", "user" to "ana")).use { h ->
        assertTrue(h.playerShown())
        // A preset jwt and user stand for a saved session, so the app opens on the player panel
        // without logging in.
        server.enqueue(MockResponse().setBody(
            """{"items":[{"id":7,"title":"Tono","artist":"Ana","album":"Pruebas","year":"2024","ratingStars":3}]}"""))
        h.activity.findViewById<TextView>(R.id.etSearch).text = "ton"
        h.search()
        val req = server.takeRequest()
        // The current search endpoint is tried first, with the saved token as Bearer.
        assertEquals("/api/library/tracks?query=ton&limit=50" to "Bearer j1", req.path to req.getHeader("Authorization"))
        val row = h.row(0)
        assertEquals("Tono", row.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Artist, album and year join with bullets, and ratingStars sets the row's stars.
        assertEquals("Ana • Pruebas • 2024", row.findViewById<TextView>(R.id.tvSubtitle).text.toString())
        assertEquals(3f, row.findViewById<RatingBar>(R.id.ratingSong).rating)
    }
}
