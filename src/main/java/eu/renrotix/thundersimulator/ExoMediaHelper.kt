/*
 * Plays a raw Android resource through ExoPlayer and wraps the player in a small control object.
 * create calls initializePlayer, which builds the player, sets a source from buildRawMediaSource
 * and prepares it paused. create then applies autoplay, loop mode and volume before wrapping the
 * player with its resource id. The wrapper's start always plays from the beginning, and stop
 * leaves the player prepared so start can be called again.
 */
package eu.renrotix.thundersimulator

import android.content.Context

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.RawResourceDataSource

class ExoMediaHelper {

    /**
     * Generates Java overloads so Java callers can omit volume and shouldPlayAfterLoad, which
     * default to full volume and no autoplay.
     */
    @JvmOverloads
    fun create(context: Context, resId: Int, shouldLoop: Boolean, volume: Float = 1f, shouldPlayAfterLoad: Boolean = false): SpecialExoPlayer {
        val exoPlayer = initializePlayer(context, null, resId)

        if (shouldPlayAfterLoad) {
            exoPlayer.playWhenReady = true              // start play when loaded
        }

        if (shouldLoop) {
            exoPlayer.repeatMode = Player.REPEAT_MODE_ALL // loop play
        } else {
            exoPlayer.repeatMode = Player.REPEAT_MODE_OFF
        }

        exoPlayer.volume = volume

        return SpecialExoPlayer(exoPlayer, resId)
    }

    private fun buildRawMediaSource(context: Context, resId: Int): MediaSource {
        val rawResourceDataSource = RawResourceDataSource(context)
        // The data source is opened here so its uri can be read, and closed again: the factory
        // hands out this same instance, which the player opens itself.
        rawResourceDataSource.open(DataSpec(RawResourceDataSource.buildRawResourceUri(resId)))

        val uri = rawResourceDataSource.uri
        rawResourceDataSource.close()

        // This is the MediaSource representing the raw media to play.
        return ProgressiveMediaSource
                .Factory { rawResourceDataSource }
                .createMediaSource(MediaItem.fromUri(uri!!))
    }

    private fun initializePlayer(context: Context, listener: Player.EventListener?, resId: Int): SimpleExoPlayer {
        val exoPlayer = SimpleExoPlayer.Builder(context).build()
        listener?.let { exoPlayer.addListener(listener) }

        // Prepare the player with the source.
        exoPlayer.setMediaSource(buildRawMediaSource(context, resId))
        exoPlayer.prepare()
        // The player is prepared but held paused; playback begins only if create sets
        // playWhenReady or start is called.
        exoPlayer.playWhenReady = false

        return exoPlayer
    }

    class SpecialExoPlayer(private val player: SimpleExoPlayer, val resId: Int) {

        val currentResId : Int
            get() = resId

        fun isPrepared(): Boolean = true

        fun setVolume(newVolume: Float) {
            player.volume = newVolume
        }

        fun reset() {
            // do nothing
        }

        fun prepareAsync() {
            // do nothing
        }

        fun start() {
            // Seeking to zero first makes every start replay the sound from its beginning instead
            // of resuming where pause left it.
            player.seekTo(0)
            player.play()
        }

        fun stop() {
            player.pause()
            player.stop()
            // stop returns the player to the idle state, so prepare is called again to make a
            // later start play.
            player.prepare()
        }

        fun release() {
            // Once released, the player cannot be used again.
            player.release()
        }
    }
}
