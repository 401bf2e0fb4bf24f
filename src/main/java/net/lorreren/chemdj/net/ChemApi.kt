/*
 * Talks to a music server over HTTP with OkHttp and JSON. Login stores a bearer token, which
 * authorizedRequest attaches to later requests when it is non-blank, so login comes first for
 * protected endpoints. Searches try the library tracks endpoint and fall back to the legacy music
 * search only when the first yields no songs. Both feed parseSongs, which turns JSON items into
 * Song objects. Ratings likewise go to a library endpoint, then a music endpoint, and
 * downloadToFile fetches the address built by streamUrl. Every call blocks the calling thread in
 * execute().
 */
package net.lorreren.chemdj.net

import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import net.lorreren.chemdj.model.Song

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

class ChemApi(private val baseUrl: String) {

    /**
     * Reads may wait up to 60 seconds for data, which matters for large downloads in
     * downloadToFile.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * When null or blank, requests go out without an Authorization header. Login sets it, and
     * callers can also set it directly.
     */
    var token: String? = null

    fun login(user: String, pass: String): Boolean {
        // The user value is sent under both username and emailOrUsername, so the request carries
        // either field name.
        val payload = JSONObject()
            .put("username", user)
            .put("emailOrUsername", user)
            .put("password", pass)
            .toString()

        val body = payload.toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("$baseUrl/api/auth/login")
            .post(body)
            .build()

        // use closes the response on every return path, including the early returns inside the
        // block.
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return false
            val json = JSONObject(res.body?.string() ?: return false)
            // Falls back from token to accessToken, then to empty. An empty value makes login
            // return false and leaves token as a blank string.
            token = json.optString("token", json.optString("accessToken", ""))
            return token.orEmpty().isNotBlank()
        }
    }

    fun searchSongs(query: String, pageSize: Int = 50): List<Song> {
        val current = searchCurrentLibrary(query, pageSize)
        // An empty first result, whether from an error or from no matches, triggers the legacy
        // search, so a query with no hits costs two requests.
        return if (current.isNotEmpty()) current else searchLegacy(query, pageSize)
    }

    private fun searchCurrentLibrary(query: String, pageSize: Int): List<Song> {
        val url = "$baseUrl/api/library/tracks?query=${enc(query)}&limit=$pageSize"
        val req = authorizedRequest(url).build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return emptyList()
            val json = JSONObject(res.body?.string() ?: return emptyList())
            // Accepts the list under items, tracks or songs, in that order. If none is present,
            // the result is an empty list.
            val arr = json.optJSONArray("items")
                ?: json.optJSONArray("tracks")
                ?: json.optJSONArray("songs")
                ?: JSONArray()
            return parseSongs(arr)
        }
    }

    private fun searchLegacy(query: String, pageSize: Int): List<Song> {
        val url = "$baseUrl/api/music/search?q=${enc(query)}&pageSize=$pageSize"
        val req = authorizedRequest(url).build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return emptyList()
            val json = JSONObject(res.body?.string() ?: return emptyList())
            val arr = json.optJSONArray("songs") ?: JSONArray()
            return parseSongs(arr)
        }
    }

    private fun parseSongs(arr: JSONArray): List<Song> {
        val out = mutableListOf<Song>()
        for (i in 0 until arr.length()) {
            // Non-object entries and entries without a usable id are skipped, so the result can be
            // shorter than the array. A numeric id such as 42 becomes "42".
            val item = arr.optJSONObject(i) ?: continue
            val id = item.opt("id")?.toString().orEmpty()
            if (id.isBlank()) continue
            out += Song(
                id = id,
                path = item.optString("path", item.optString("relativePath", "")),
                title = item.optString("title", "Sin título"),
                artist = item.optString("artist", "Artista desconocido"),
                album = item.optString("album", "Álbum desconocido"),
                year = item.optString("year", item.optString("releaseYear", "")),
                durationSeconds = item.optLong("durationSeconds", 0L),
                userRating = item.optInt(
                    "ratingStars",
                    item.optInt("user_rating", item.optInt("userRating", 0))
                )
            )
        }
        return out
    }

    fun setRating(song: Song, rating: Int): Boolean {
        // The id and the rating are each sent under two names, and the rating is clamped, so 9
        // goes out as 5.
        val payload = JSONObject()
            .put("trackId", song.id)
            .put("songId", song.id)
            .put("songPath", song.path)
            .put("stars", rating.coerceIn(0, 5))
            .put("rating", rating.coerceIn(0, 5))
            .toString()
        val body = payload.toRequestBody("application/json".toMediaType())

        val req = authorizedRequest("$baseUrl/api/library/ratings")
            .post(body)
            .build()
        // Success returns at once. Any other status falls through to the music endpoint with the
        // same body.
        client.newCall(req).execute().use { res -> if (res.isSuccessful) return true }

        val fallback = authorizedRequest("$baseUrl/api/music/ratings").post(body).build()
        client.newCall(fallback).execute().use { res -> return res.isSuccessful }
    }

    fun streamUrl(song: Song): String {
        // parseSongs never yields a blank id, so the path branch serves only Song objects built
        // elsewhere.
        return if (song.id.isNotBlank()) {
            "$baseUrl/api/tracks/${enc(song.id)}/stream"
        } else {
            "$baseUrl/music-files/" + song.path.split("/")
                .filter { it.isNotBlank() }
                .joinToString("/") { enc(it).replace("+", "%20") }
        }
    }

    fun downloadToFile(song: Song, target: File): Boolean {
        target.parentFile?.mkdirs()
        val req = authorizedRequest(streamUrl(song)).build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) return false
            val body = res.body ?: return false
            // Streams the body into the file and overwrites any existing content.
            target.outputStream().use { out -> body.byteStream().copyTo(out) }
            // A zero-byte download counts as failure, and the empty file is removed.
            if (target.length() > 0) return true
            target.delete()
            return false
        }
    }

    private fun authorizedRequest(url: String): Request.Builder {
        val b = Request.Builder().url(url)
        // The header is added only for a non-blank token, so requests made before login are
        // unauthenticated.
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        return b
    }

    /**
     * Form-style encoding turns spaces into plus signs, which streamUrl rewrites for path
     * segments.
     */
    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")
}
