/*
 * Plays an alarm tone on the alarm audio stream, either through a looping MediaPlayer or through a
 * player that does nothing when the tone is silent or cannot be loaded. createPlayer picks the
 * implementation; callers then set playback enabled, start, stop and finally release. The media
 * player begins muted, and start either ramps it to the stored target with a half-second fader or
 * jumps straight to the target. start also raises the alarm stream to its maximum after saving the
 * earlier level, and release restores that level.
 */
package com.nordetra.nightclock.alarm

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.text.format.DateUtils
import com.nordetra.nightclock.AppPreferences
import org.jetbrains.anko.audioManager
import java.io.IOException

interface AlarmPlayer {
    fun start()

    fun setVolume(volume: Double)

    fun setPlaybackEnabled(enabled: Boolean)

    fun stop()

    fun release()

    companion object AlarmPlayerFactory {

        fun createPlayer(context: Context, uri: Uri?): AlarmPlayer {
            // A null uri means the system default alarm tone; the silent check compares the uri as
            // given, not that default.
            val dataSource: Uri? = uri ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)

            return if (dataSource == null || uri == AlarmTone.SILENT.parsedUri) {
                silentPlayer
            } else {
                // Uses the application context so the player does not hold an Activity. An
                // IOException from setDataSource or prepare releases the player and gives silence.
                val player = MediaAlarmPlayer(context.applicationContext)
                try {
                    player.apply { setDataSource(dataSource) }
                } catch (e: IOException) {
                    player.release()
                    silentPlayer
                }
            }
        }

        val silentPlayer: AlarmPlayer
            get() = SilentAlarmPlayer
    }

    private object SilentAlarmPlayer : AlarmPlayer {
        private var playbackEnabled = false

        override fun start() {}

        override fun setVolume(volume: Double) {}

        override fun setPlaybackEnabled(enabled: Boolean) {
            playbackEnabled = enabled
        }

        override fun stop() {}

        override fun release() {}
    }

    private class MediaAlarmPlayer(val context: Context) : AlarmPlayer {
        private var playbackEnabled = false
        val isPlaybackEnabled: Boolean
            get() = playbackEnabled

        override fun setPlaybackEnabled(enabled: Boolean) {
            playbackEnabled = enabled
        }

        private val player = MediaPlayer()
        private val fader = lazy {
            VolumeFader(AppPreferences.getInstance(context).increasingPeriodMain.get())
        }

        private var savedVolume = -1

        /**
         * Read once at construction, on the 0 to 100 scale that setVolume expects.
         */
        private val targetVolume = AppPreferences.getInstance(context).volumeMain.get()

        init {
            player.setAudioStreamType(AudioManager.STREAM_ALARM)
            player.isLooping = true
            // Starts muted, so nothing is heard before start decides between fading up and jumping
            // to the full target.
            setVolume(0.0)
        }

        @Throws(IOException::class)
        fun setDataSource(uri: Uri) {
            // If the tone cannot be opened, the default alarm tone is tried. With no default, or
            // if that also throws, the IOException reaches createPlayer, which falls back to
            // silence.
            try {
                player.setDataSource(context, uri)
            } catch (e: IOException) {
                val defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                        ?: throw e
                player.setDataSource(context, defaultUri)
            }
            player.prepare()
        }

        override fun start() {
            // The fader is built on first use here; cancelFade checks isInitialized, so stop and
            // release never create one.
            if (isPlaybackEnabled) fader.value.start()

            val audioManager = context.audioManager
            // savedVolume stays -1 until the first start, so a later start does not replace the
            // user's level with the maximum set below.
            if (savedVolume < 0) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
                if (!isPlaybackEnabled)
                    this.setVolume(targetVolume.toDouble())
            }

            // Set the alarm stream to its maximum volume
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)

            player.start()
        }

        override fun stop() {
            try {
                // pause, not stop, keeps the player prepared, so a later start can resume it.
                if (player.isPlaying)
                    player.pause()
            } catch (e: IllegalStateException) {
                // Player is not in a valid state; nothing to pause.
            }

            cancelFade()
        }

        override fun release() {
            // Restores only a level that start captured.
            if (savedVolume >= 0)
                context.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0)
            cancelFade()
            player.release()
        }

        /**
         * Set the volume of played media.
         *
         * @param volume a volume value in the range 0.0 to 100.0, mapped exponentially to the
         * player's range of 0.0 to 1.0.
         */
        override fun setVolume(volume: Double) {
            // Exponential curve from 0 at volume 0 to 1 at volume 100.
            val mediaPlayerVolume = (Math.exp(6.0 * volume / 100) - 1) / (Math.exp(6.0) - 1)
            // Example: 100 maps to 1.0, 50 to about 0.047, that is (e^3-1)/(e^6-1), and 0 to 0.
            player.setVolume(mediaPlayerVolume.toFloat(), mediaPlayerVolume.toFloat())
        }

        private fun cancelFade() {
            if (fader.isInitialized()) fader.value.cancel()
        }

        private inner class VolumeFader(increasingPeriod: Int) {
            /**
             * The Handler binds to the Looper of the thread that builds the fader, so every step
             * runs on that thread, one step per message.
             */
            private val handler = Handler(Handler.Callback { msg ->
                step()
                true
            })
            private var currentVolume: Double = 0.0

            /** Scaled increment, based on 0.5-second time.  */
            private val increment = 1.0 * targetVolume / increasingPeriod / 1000 *
                    (DateUtils.SECOND_IN_MILLIS / 2)

            fun start() {
                handler.sendEmptyMessageDelayed(0, DateUtils.SECOND_IN_MILLIS / 2)
            }

            fun cancel() {
                // Removing pending messages halts the ramp at its current volume.
                handler.removeCallbacksAndMessages(null)
            }

            /**
             * Each half-second step adds targetVolume / increasingPeriod / 2. Example: target 80
             * and period 40 give 1.0 per step, so reaching 80 takes 80 steps or 40 seconds; the
             * last step clamps to exactly the target and posts no further message.
             */
            private fun step() {
                currentVolume += increment

                if (currentVolume >= targetVolume) {
                    setVolume(targetVolume.toDouble())
                } else {
                    setVolume(currentVolume)
                    handler.sendEmptyMessageDelayed(0, DateUtils.SECOND_IN_MILLIS / 2)
                }
            }
        }

        companion object
    }
}
