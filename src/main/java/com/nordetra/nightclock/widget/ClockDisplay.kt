/*
 * Drives a clock face made of a time view and an AM/PM view. start writes the current time at
 * once, then registers a receiver for minute ticks, clock changes and zone changes, and each of
 * these rewrites the time. stop unregisters that receiver. Colour and scale come in through
 * ClockAppearance. The scale multiplies the text sizes captured at construction and is re-applied
 * after every text change, so the autofit view never grows past the scaled size.
 */
package com.nordetra.nightclock.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.widget.TextView
import appearance.AppearanceController.ClockAppearance
import com.nordetra.nightclock.alarm.TimeFormatFactory
import com.nordetra.nightclock.doOnPreDraw
import java.util.Calendar
import java.util.TimeZone

class ClockDisplay(private val timeView: TimeTextView, private val amPmView: TextView): ClockAppearance {
    private val calendar = Calendar.getInstance()
    private var timeReceiver: BroadcastReceiver? = null
    /**
     * Base sizes are captured once, so scales do not compound: with a base of 100px, scale 0.5
     * gives 50px, and a later scale 2 gives 200px, not 100px.
     */
    private val timeTextSize = timeView.textSize
    private val amPmTextSize = amPmView.textSize
    private var scale = 1f
    /** Made for each refresh, so that it takes the current 24-hour setting and default zone. */
    private val formatter get() = TimeFormatFactory.createFormatter(appContext)
    /**
     * Notified after each refresh, once the new text is in both views.
     */
    private var listener: TimeChangeListener? = null

    init {
        timeView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Waits for the next pre-draw, so that fitting runs against the layout of the new
                // text.
                timeView.doOnPreDraw { applyTextSize(scale) }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
    }

    interface TimeChangeListener {
        fun onTimeChanged()
    }

    fun setListener(listener: TimeChangeListener?) {
        this.listener = listener
    }

    override fun applyColor(color: Int) {
        timeView.setTextColor(color)
        amPmView.setTextColor(color)
    }

    override fun applyScale(scale: Float) {
        this.scale = scale
        applyTextSize(scale)
        amPmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, amPmTextSize * scale)
    }

    private fun applyTextSize(scale: Float) {
        // Fitting is switched off while the maximum and the actual size are reset, then switched
        // on again before the next draw, so it can only shrink the text from base times scale.
        timeView.setSizeToFit(false)
        timeView.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextSize * scale)
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, timeTextSize * scale)
        timeView.doOnPreDraw {
            timeView.setSizeToFit()
        }
    }

    private val appContext
        get() = timeView.context

    /**
     * Re-reads the wall clock, so any of the three broadcasts gives the current time, not the time
     * carried by the event.
     */
    private fun refreshTime() {
        calendar.timeInMillis = System.currentTimeMillis()
        formatter.display(calendar, timeView, amPmView)
        listener?.onTimeChanged()
    }

    fun start() {
        // The layout editor gets fixed sample text and no receiver.
        if (timeView.isInEditMode) {
            timeView.text = "12:34"
            amPmView.text = "AM"
        } else {
            calendar.timeZone = TimeZone.getDefault()
            // Refreshes immediately, because the first tick can be up to a minute away.
            refreshTime()

            // The null check makes a repeated start register only one receiver.
            if (timeReceiver == null) {
                timeReceiver = TimeZoneReceiver()

                val filter = IntentFilter()
                filter.addAction(Intent.ACTION_TIME_TICK)
                filter.addAction(Intent.ACTION_TIME_CHANGED)
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
                appContext.registerReceiver(timeReceiver, filter)
            }
        }
    }

    /**
     * Clearing the field lets a later start register again. Calling stop without start does
     * nothing.
     */
    fun stop() {
        timeReceiver?.let {
            appContext.unregisterReceiver(timeReceiver)
            timeReceiver = null
        }
    }

    private inner class TimeZoneReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_TIMEZONE_CHANGED) {
                // A zone change carries the new zone id in this extra. If the extra is missing,
                // the previous zone stays in use.
                val timeZoneId = intent.getStringExtra("time-zone")
                if (timeZoneId != null) {
                    calendar.timeZone = TimeZone.getTimeZone(timeZoneId)
                }
            }

            refreshTime()
        }
    }
}
