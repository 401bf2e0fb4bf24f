/*
 * Checks ChemApi by itself against a MockWebServer that answers queued replies in order. Each test
 * queues one reply for each request it expects, and the order of the queue picks which fallback
 * path runs. takeRequest reads the requests back in the order they were sent.
 */
package net.lorreren.chemdj

import java.io.File
import java.nio.file.Files
import net.lorreren.chemdj.model.Song
import net.lorreren.chemdj.net.ChemApi
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChemApiTest {
    private val server = MockWebServer()
    /**
     * The trailing slash is cut so that paths beginning with '/', as asserted below, are not
     * doubled.
     */
    private val api = ChemApi(server.url("").toString().trimEnd('/'))
    private val song = Song("5", "a/b.mp3", "Tono", "Ana", "Pruebas")

    @After
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String = "") = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun loginTakesAccessTokenWhenThereIsNoToken() {
        reply(200, """{"accessToken":"a1"}""")
        assertTrue(api.login("ana", "pw"))
        assertEquals("a1", api.token)
        // A 200 reply without a token still gives false, so success rests on the body, not only on
        // the status.
        reply(200, "{}")
        assertFalse(api.login("ana", "pw"))
    }

    @Test
    fun searchFallsBackToLegacyWhenCurrentIsEmptyOrFailsAndSkipsItemsWithoutId() {
        // Four replies serve two searches: the first search gets an empty current list and then a
        // legacy list; the second gets a 500 and then a legacy list.
        reply(200, """{"items":[]}""")
        reply(200, """{"songs":[{"title":"Sin id"},{"id":9,"title":"Viejo","user_rating":2}]}""")
        reply(500)
        reply(200, """{"songs":[{"id":"3"}]}""")
        val empty = api.searchSongs("x")
        // The item without an id is dropped, the numeric id 9 becomes the string "9", and
        // user_rating fills userRating.
        assertEquals(listOf("9" to 2), empty.map { it.id to it.userRating })
        assertEquals("/api/library/tracks?query=x&limit=50", server.takeRequest().path)
        assertEquals("/api/music/search?q=x&pageSize=50", server.takeRequest().path)
        assertEquals(listOf("3"), api.searchSongs("x").map { it.id })
    }

    @Test
    fun setRatingFallsBackToTheLegacyEndpoint() {
        // The current endpoint's 404 sends the same rating on to the legacy one, whose 200 makes
        // setRating true.
        reply(404)
        reply(200)
        assertTrue(api.setRating(song, 7))
        val first = server.takeRequest()
        val body = org.json.JSONObject(first.body.readUtf8())
        // Song 5 rated 7 is sent with 5 stars: the rating is held to at most 5 before sending.
        assertEquals("/api/library/ratings|5|5", "${first.path}|${body.getString("trackId")}|${body.getInt("stars")}")
        assertEquals("/api/music/ratings", server.takeRequest().path)
        reply(404)
        reply(500)
        // With 404 then 500 both endpoints fail, so the result is false.
        assertFalse(api.setRating(song, 4))
    }

    @Test
    fun downloadToFileFailsOnErrorStatusAndEmptyBodyLeavingNoFile() {
        // A new temp directory ensures the file did not exist before, so the last check shows that
        // neither failure left a file behind.
        val target = File(Files.createTempDirectory("offline").toFile(), "5.mp3")
        reply(404, "nope")
        assertFalse(api.downloadToFile(song, target))
        reply(200, "")
        assertFalse(api.downloadToFile(song, target))
        assertFalse(target.exists())
    }
}
