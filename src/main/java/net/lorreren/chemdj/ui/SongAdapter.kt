/*
 * Binds a mutable list of songs to rows inflated from item_song, showing title, a subtitle, a
 * rating bar and three buttons. Row events are routed to caller-supplied callbacks, so the adapter
 * holds no playback or rating logic. replaceAll swaps the list contents in place and redraws every
 * row.
 */
package net.lorreren.chemdj.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.lorreren.chemdj.R
import net.lorreren.chemdj.model.Song

class SongAdapter(
    val songs: MutableList<Song>,
    private val onPlay: (Int) -> Unit,
    private val onRate: (Song, Int) -> Unit,
    private val onQueue: (Song) -> Unit,
    private val onOffline: (Song) -> Unit,
) : RecyclerView.Adapter<SongAdapter.Holder>() {

    /**
     * Looks up each row's views once, so binding does not repeat findViewById.
     */
    class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tvTitle)
        val subtitle: TextView = v.findViewById(R.id.tvSubtitle)
        val rating: RatingBar = v.findViewById(R.id.ratingSong)
        val play: Button = v.findViewById(R.id.btnPlayItem)
        val queue: Button = v.findViewById(R.id.btnQueueItem)
        val offline: Button = v.findViewById(R.id.btnOfflineItem)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_song, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int = songs.size

    override fun onBindViewHolder(h: Holder, i: Int) {
        val s = songs[i]
        h.title.text = s.title
        // Blank parts are dropped before joining, e.g. artist "A", album "" and year "1999" give
        // "A • 1999".
        h.subtitle.text = listOf(s.artist, s.album, s.year)
            .filter { it.isNotBlank() }
            .joinToString(" • ")

        // A recycled row still carries the previous song's listener; clearing it keeps the
        // programmatic rating set below from reaching that listener.
        h.rating.onRatingBarChangeListener = null
        h.rating.rating = s.userRating.toFloat()
        h.rating.setOnRatingBarChangeListener { _, value, fromUser ->
            if (fromUser) onRate(s, value.toInt())
        }

        // Passes the adapter position captured at bind time, not the song.
        h.play.setOnClickListener { onPlay(i) }
        h.queue.setOnClickListener { onQueue(s) }
        h.offline.setOnClickListener { onOffline(s) }
    }

    /**
     * Mutates the same list object given to the constructor, so the caller's reference sees the
     * new contents.
     */
    fun replaceAll(newSongs: List<Song>) {
        songs.clear()
        songs.addAll(newSongs)
        notifyDataSetChanged()
    }
}
