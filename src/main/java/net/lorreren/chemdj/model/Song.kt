/*
 * Holds a track's metadata plus a mutable rating, which starsText shows as five filled or empty
 * stars.
 */
package net.lorreren.chemdj.model

data class Song(
    val id: String,
    val path: String,
    val title: String,
    val artist: String,
    val album: String,
    val year: String = "",
    val durationSeconds: Long = 0,
    var userRating: Int = 0
) {
    fun starsText(): String {
        // Clamping turns a rating of 7 into five filled stars.
        val filled = userRating.coerceIn(0, 5)
        val empty = 5 - filled
        return "★".repeat(filled) + "☆".repeat(empty)
    }
}
