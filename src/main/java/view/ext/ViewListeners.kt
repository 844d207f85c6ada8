/*
 * Kotlin extensions that attach lambda-based click and seek bar listeners to views.
 */
package view.ext

import android.view.View
import android.widget.SeekBar

fun View.onClick(l: (View?) -> Unit) {
    setOnClickListener(ClickListener(l))
}

fun SeekBar.setSeekBarListener(init: SeekBarListener.() -> Unit) {
    val listener = SeekBarListener()
    // The builder block configures the listener before it is attached, as BrightnessDialog does
    // with setProgressListener.
    listener.init()
    setOnSeekBarChangeListener(listener)
}
