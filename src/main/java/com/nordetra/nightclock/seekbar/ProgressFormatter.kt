/*
 * Contract for turning an integer progress value into display text.
 */
package com.nordetra.nightclock.seekbar

interface ProgressFormatter {
    fun formatProgress(progress: Int): String
}
