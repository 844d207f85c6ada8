/*
 * Preference that edits an integer in a dialog holding a SeekBarWithIndicator and stores it scaled
 * by a float factor. Its range, scale, optional neutral value and text, and the indicator and
 * summary formats are all fixed by attributes at construction. onCreateDialogView builds the bar,
 * clears userChanged and registers this class as the listener. onProgressChanged records user
 * edits, and onDialogClosed saves only a confirmed user edit through updateValue. The progress
 * field holds the shown, unscaled value, while the stored value is round(progress * scale).
 */
package com.nordetra.nightclock.seekbar

import android.app.AlertDialog
import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.os.Parcelable
import android.preference.DialogPreference
import android.util.AttributeSet
import android.view.View
import android.widget.SeekBar

import com.nordetra.nightclock.free.R

import org.jetbrains.anko.bundleOf

open class SeekBarPreference(context: Context, attrs: AttributeSet) : DialogPreference(context, attrs), SeekBarWithIndicator.OnProgressChangedListener {
    // Factor between the shown progress and the persisted value
    private val scale: Float
    private var min: Int = 0
    private var max: Int = 0
    private var seekBarView: SeekBarWithIndicator? = null
    private var progress: Int = 0
    /**
     * Sticky flag, set once any change in the current dialog comes from the user and cleared when
     * the dialog view is created.
     */
    private var userChanged: Boolean = false
    private val neutralValue: Int?
    private val neutralText: String?
    private val indicatorFormat: ProgressFormatter
    private val summaryFormat: ProgressFormatter

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SeekbarPreference)
        val scale = a.getFloat(R.styleable.SeekbarPreference_seekbar_scale, 1f)
        // A zero scale is replaced by 1, so the divisions by scale in onSetInitialValue never
        // divide by zero.
        this.scale = if (scale != 0f) scale else 1f
        min = a.getInt(R.styleable.SeekbarPreference_seekbar_min, 0)
        max = a.getInt(R.styleable.SeekbarPreference_seekbar_max, 100)
        if (a.hasValue(R.styleable.SeekbarPreference_seekbar_neutralValue)) {
            neutralValue = a.getInt(R.styleable.SeekbarPreference_seekbar_neutralValue, -1)
            // Declaring a neutral value without neutralText fails construction, which lets
            // NeutralTextFormat assume the text is non-null.
            neutralText = a.getString(R.styleable.SeekbarPreference_seekbar_neutralText) ?: throw IllegalArgumentException("neutralText")
        }
        else {
            neutralValue = null
            neutralText = null
        }
        // TextFormats requires both seekbar_format and seekbar_summary to be set, so a missing one
        // throws here.
        indicatorFormat = createTextFormat(neutralValue, neutralText, TextFormats.fromContext(context, a, R.styleable.SeekbarPreference_seekbar_format))
        summaryFormat = createTextFormat(neutralValue, neutralText, TextFormats.fromContext(context, a, R.styleable.SeekbarPreference_seekbar_summary))
        a.recycle()
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        return readDefaultValue(a, index)
    }

    fun getProgress(): Int {
        return progress
    }

    fun setProgress(value: Int) {
        // Keeps the bar of an open dialog in step; if no dialog has been built, only the field
        // changes.
        seekBarView?.let { it.seekbar.setAbsoluteProgress(value) }
        progress = value
    }

    private fun createTextFormat(neutralValue: Int?, neutralText: String?, format: ProgressFormatter): ProgressFormatter {
        return if (neutralValue != null) NeutralTextFormat(neutralValue, neutralText, format) else format
    }

    override fun getSummary(): CharSequence {
        // The summary formats the unscaled progress, not the stored value.
        return summaryFormat.formatProgress(progress)
    }

    override fun onCreateDialogView(): View {
        userChanged = false

        val view = SeekBarWithIndicator(context).apply {
            id = R.id.seekbarWidthIndicator
            setTextFormat(indicatorFormat)

            seekbar.apply {
                setMax(this@SeekBarPreference.max)
                setMin(this@SeekBarPreference.min)
                setAbsoluteProgress(this@SeekBarPreference.progress)
                setAbsoluteSecondaryProgress(this@SeekBarPreference.progress)
            }

            setOnProgressChangedListener(this@SeekBarPreference)
        }

        seekBarView = view

        return view
    }

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        if (neutralValue != null) {
            // The neutral button saves neutralValue directly, without reading the bar or checking
            // userChanged.
            builder.setNeutralButton(neutralText, { _, _ -> updateValue(neutralValue!!) })
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        val sbv = seekBarView
        // Only a confirmed dialog in which the user moved the bar is saved; Cancel, or OK with no
        // touch, keeps the old value.
        if (positiveResult && userChanged && sbv != null) {
            updateValue(sbv.seekbar.getAbsoluteProgress())
        }
    }

    /**
     * Gives 0 when the attribute holds no integer; subclasses may override this.
     */
    protected open fun readDefaultValue(array: TypedArray, index: Int): Int? {
        return array.getInt(index, 0)
    }

    override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromUser: Boolean) {
        userChanged = userChanged or fromUser
        // Passes the dialog's own MinMaxSeekBar to the subclass hook, rather than the plain
        // SeekBar it received.
        onSeekBarChanged(seekBarView!!.seekbar, progress, fromUser);
    }

    protected open fun onSeekBarChanged(seekBar: MinMaxSeekBar, progress: Int, fromUser: Boolean) {}

    override fun onRestoreInstanceState(state: Parcelable) {
        if (state !is Bundle) {
            super.onRestoreInstanceState(state)
            return
        }
        // Only bundles written by onSaveInstanceState carry super_state; any other state is handed
        // to the base class.
        if (!state.containsKey("super_state")) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.getParcelable("super_state"))
        setProgress(state.getInt("value"))
    }

    override fun onSaveInstanceState(): Parcelable {
        return bundleOf("super_state" to super.onSaveInstanceState(), "value" to getProgress())
    }

    override fun onSetInitialValue(restoreValue: Boolean, defaultValue: Any?) {
        // A missing default, or one that is not an Int, becomes 0.
        val intValue = defaultValue as? Int ?: 0
        if (restoreValue) {
            setProgress(Math.round(getPersistedInt(intValue) / scale))
        } else {
            // Example: a default of 20 with scale 2 gives progress 10, and 20 is written back as
            // the stored value.
            setProgress(Math.round(intValue / scale))
            persistInt(Math.round(getProgress() * scale))
        }
    }

    protected open fun updateValue(value: Int) {
        // Converts shown progress to stored units: value 3 with scale 2.5 rounds 7.5 up to 8. If
        // the listener rejects 8, progress and storage stay unchanged.
        val round = Math.round(value * scale)
        if (callChangeListener(round)) {
            setProgress(value)
            persistInt(round)
            notifyChanged()
        }
    }

    // Shows the neutral text for the neutral value, otherwise defers to the fallback format
    private class NeutralTextFormat(private val neutralValue: Int, private val neutralText: String?, private val fallback: ProgressFormatter) : ProgressFormatter {
        /**
         * The non-null assertion relies on the constructor check that pairs neutralValue with
         * neutralText.
         */
        override fun formatProgress(progress: Int) =
            if (progress == neutralValue) neutralText!! else fallback.formatProgress(progress)
    }
}
