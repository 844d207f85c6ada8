package com.nordetra.nightclock.seekbar;

/**
 * Formats a progress value for display.
 */
public interface ProgressFormatter {
	/**
	 * Returns the display text for one absolute progress value.
	 */
	String formatProgress(final int absoluteProgress);
}
