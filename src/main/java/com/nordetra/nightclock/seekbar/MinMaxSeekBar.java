package com.nordetra.nightclock.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.nordetra.nightclock.free.R;

/**
 * Seek bar whose public values are absolute; internally the platform progress and max are stored
 * shifted down by the minimum.
 */
public class MinMaxSeekBar extends AppCompatSeekBar {
	private int minimum = 0;
	private boolean listenerLocked = false;
	private MinMaxSeekBar.OnProgressChangedListener progressListener;
	
	public MinMaxSeekBar(Context context) {
		this(context, null);
	}

	public MinMaxSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public MinMaxSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs,
				R.styleable.Seekbar);

		// The minimum must be set before the max so setMax subtracts the new minimum, and progress
		// comes last so it is shifted by it. Example: min 10, max 60, progress 30 stores max 50
		// and progress 20.
		setMin(styledAttributes.getInt(R.styleable.Seekbar_seekbar_min, 0));
		setMax(styledAttributes.getInt(R.styleable.Seekbar_seekbar_max, 100));
		setAbsoluteProgress(styledAttributes.getInt(R.styleable.Seekbar_seekbar_progress, 0));

		styledAttributes.recycle();

		// Installed through super because the override below always throws. It adds the minimum
		// back before calling the listener.
		super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (progressListener != null)
					progressListener.onProgressChanged(seekBar, minimum
							+ progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public int getAbsoluteProgress() {
		return super.getProgress() + minimum;
	}

	public void setAbsoluteProgress(int progress) {
		// Example: with minimum 10, an absolute value of 25 is stored as 15.
		super.setProgress(progress - minimum);
	}

	public void setAbsoluteSecondaryProgress(final int secondaryProgress) {
		super.setSecondaryProgress(secondaryProgress - minimum);
	}

	/**
	 * While true, setOnProgressChangedListener throws.
	 */
	void setDisableListenerOverride(final boolean disable) {
		listenerLocked = disable;
	}

	@Override
	public void setMax(final int max) {
		super.setMax(max - minimum);

		// Correct progress, if necessary
		if (this.getProgress() > max) {
			this.setProgress(max);
		}
	}

	@Override
	public void setMin(final int min) {
		// The absolute max and progress are read before the minimum changes, and stored again
		// after it, since setMax and setAbsoluteProgress subtract the new one.
		final int max = super.getMax() + minimum;
		final int progress = getAbsoluteProgress();
		this.minimum = min;
		this.setMax(max);

		// Correct progress, if necessary
		this.setAbsoluteProgress(Math.max(progress, min));
	}

	/**
	 * Registers the listener that receives progress changes as absolute values.
	 * This replaces the official setOnSeekBarChangeListener.
	 * Throws if changing the listener has been disabled.
	 */
	public void setOnProgressChangedListener(final OnProgressChangedListener listener) {
		if (listenerLocked) {
			throw new UnsupportedOperationException("Changing the listener has been forbidden!");
		}
		this.progressListener = listener;
	}

	/**
	 * The internal listener must not be replaced; callers have to use
	 * setOnProgressChangedListener instead.
	 */
	@Override
	public void setOnSeekBarChangeListener(
			final OnSeekBarChangeListener listener) {
		throw new UnsupportedOperationException(
				"Use setOnProgressChangedListener instead!");
	}
	
	/**
	 * Receives progress changes as absolute values.
	 */
	public interface OnProgressChangedListener {
		/**
		 * absoluteProgress is the raw progress plus the minimum.
		 */
		public void onProgressChanged(final SeekBar seekBar, final int absoluteProgress, final boolean fromUser);
	}
}
