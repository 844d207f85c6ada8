/*
 * A seek-bar preference dialog for choosing volume. It opens a player for the stored ringtone when
 * the dialog view is built, plays that tone at the chosen level as the user drags the bar, and
 * releases the player when the dialog closes.
 */
package com.nordetra.nightclock.pref

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import com.nordetra.nightclock.AppPreferences
import com.nordetra.nightclock.alarm.AlarmPlayer
import com.nordetra.nightclock.seekbar.MinMaxSeekBar
import com.nordetra.nightclock.seekbar.SeekBarPreference

class VolumePreference(context: Context, attrs: AttributeSet) : SeekBarPreference(context, attrs) {
    private lateinit var player: AlarmPlayer

    override fun onSeekBarChanged(seekBar: MinMaxSeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // Only changes made by the user play the tone; progress set by code stays silent.
            player.start()
            player.setVolume(progress.toDouble())
        }
    }

    override fun onCreateDialogView(): View {
        // With no stored ringtone the URI is null, and that null is passed to createPlayer.
        val toneUri = AppPreferences.getInstance(context).ringtone.get()
                .takeIf { it != null }
                ?.let { Uri.parse(it) }

        // Created before super builds the view, because the seek bar callbacks use the lateinit
        // player.
        player = AlarmPlayer.createPlayer(context, toneUri)

        return super.onCreateDialogView()
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        super.onDialogClosed(positiveResult)
        // Released on every close, whether the change was confirmed or cancelled.
        player.release()
    }
}
