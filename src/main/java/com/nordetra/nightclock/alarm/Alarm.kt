/*
 * Holds one alarm's settings (time of day, repeat days, label, prealarm and one-time flags, skip
 * time, tone) and computes its next trigger in epoch milliseconds. It also turns a trigger time
 * into a localized remaining-time string. nextTriggerTime runs advanceToNextTrigger on a Calendar
 * that is kept per thread and reused across calls. Alarms travel as Parcels, and the private
 * Parcel constructor reads fields in the same order that writeToParcel writes them.
 */
package com.nordetra.nightclock.alarm

import android.content.Context
import android.content.res.Resources
import android.os.Parcel
import android.os.Parcelable
import android.provider.BaseColumns
import android.text.format.DateUtils
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.nullIfEmpty
import com.nordetra.nightclock.readBoolean
import com.nordetra.nightclock.writeBoolean
import java.util.Calendar

/**
 * alarmId defaults to -1 when none is given; the Parcel constructor passes the stored id through
 * this constructor before it reads the other fields.
 */
class Alarm(val alarmId: Long = -1) : Parcelable, BaseColumns {
    val repeat = RepeatDays()
    var isEnabled: Boolean = true
    var hour: Int = 7
    var minute: Int = 0

    var label: String? = null
    var isPrealarm: Boolean = false
    var skipUntil: Long = 0
    var isOneTime: Boolean = false

    /** The sound to play when the alarm fires. */
    var ringtone: AlarmTone? = null

    /** @return millis time when the alarm is next scheduled to trigger */
    val nextTriggerTime: Long
        get() {
            // The Calendar comes from calendarHolder, one per thread, so every call overwrites its
            // state; only the resulting millis leave this getter.
            val calendar = calendarHolder.get()
            advanceToNextTrigger(calendar)
            return calendar.timeInMillis
        }

    fun getDisplayLabel(context: Context): CharSequence =
            label.nullIfEmpty() ?: context.getString(R.string.default_label)

    private constructor(parcel: Parcel) : this(parcel.readLong()) {
        repeat.enabledMask = parcel.readInt()
        isEnabled = parcel.readBoolean()
        hour = parcel.readInt()
        minute = parcel.readInt()
        label = parcel.readString()
        isPrealarm = parcel.readBoolean()
        skipUntil = parcel.readLong()
        isOneTime = parcel.readBoolean()
        ringtone = parcel.readString()?.let(::AlarmTone)
    }

    /**
     * Modifies [calendar] so it contains the next triggering time for this alarm.
     */
    fun advanceToNextTrigger(calendar: Calendar) {
        // Starts from today at hour:minute with seconds and millis cleared. Example: now Monday
        // 08:00 and alarm 07:00 give Monday 07:00, which the loop moves to Tuesday 07:00. An alarm
        // exactly at now also moves a day, because the test is <=.
        calendar.timeInMillis = System.currentTimeMillis()
        calendar[Calendar.HOUR_OF_DAY] = hour
        calendar[Calendar.MINUTE] = minute
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        while (calendar.timeInMillis <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        // With no repeat days the first future occurrence stands; otherwise days are skipped until
        // Calendar's DAY_OF_WEEK (Sunday=1 to Saturday=7) is enabled. With only Friday enabled,
        // Tuesday 07:00 becomes Friday 07:00.
        if (repeat.isAnyEnabled()) {
            while (!repeat.isDayEnabled(calendar[Calendar.DAY_OF_WEEK])) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
        }
    }

    fun getRemainingText(res: Resources): String {
        return formatTimeToAlarm(res, nextTriggerTime)
    }

    override fun toString(): String {
        // Example: label "Work" at 7:05 gives "Alarm (Work) at 07:05"; a null or empty label gives
        // "Alarm at 07:05".
        val labelText = if (label.isNullOrEmpty()) "" else " (" + label + ")"
        return String.format("Alarm%s at %02d:%02d", labelText, hour, minute)
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<Alarm> = object : Parcelable.Creator<Alarm> {
            override fun createFromParcel(source: Parcel): Alarm {
                return Alarm(source)
            }

            override fun newArray(size: Int): Array<Alarm?> {
                return arrayOfNulls(size)
            }
        }

        private val threadCalendar: ThreadLocal<Calendar> = object : ThreadLocal<Calendar>() {
            override fun initialValue(): Calendar {
                return Calendar.getInstance()
            }
        }

        val calendarHolder: ThreadLocal<Calendar>
            get() = threadCalendar

        @JvmStatic
        fun formatRemainingTime(res: Resources, triggerTime: Long): String {
            // Splits the time left into whole days, hours, minutes and seconds, each taken from
            // what remains after the larger unit is removed.
            var delta = triggerTime - System.currentTimeMillis()

            val parts = IntArray(4)
            val labels = IntArray(4)

            parts[0] = (delta / DateUtils.DAY_IN_MILLIS).toInt()
            labels[0] = R.plurals.days

            delta -= parts[0] * DateUtils.DAY_IN_MILLIS
            parts[1] = (delta / (60 * 60 * 1000)).toInt()
            labels[1] = R.plurals.hours

            delta -= parts[1] * (60 * 60 * 1000)
            parts[2] = (delta / (60 * 1000)).toInt()
            labels[2] = R.plurals.minutes

            delta -= parts[2] * (60 * 1000)
            parts[3] = (delta / 1000).toInt()
            labels[3] = R.plurals.seconds

            // Shows the largest nonzero unit, and adds the next unit through remaining_time_2 only
            // when that unit is nonzero. Example: 1 day 3 h 20 min gives days and hours with the
            // minutes dropped; 2 h 0 min gives hours alone; under a minute gives seconds alone.
            if (parts[0] > 0) {
                val day = res.getQuantityString(labels[0], parts[0], parts[0])

                if (parts[1] > 0) {
                    val hours = res.getQuantityString(labels[1], parts[1], parts[1])
                    return res.getString(R.string.remaining_time_2, day, hours)
                }

                return day
            } else if (parts[1] > 0) {
                val hour = res.getQuantityString(labels[1], parts[1], parts[1])

                if (parts[2] > 0) {
                    val minutes = res.getQuantityString(labels[2], parts[2], parts[2])
                    return res.getString(R.string.remaining_time_2, hour, minutes)
                }

                return hour
            } else if (parts[2] > 0) {
                val minutes = res.getQuantityString(labels[2], parts[2], parts[2])

                if (parts[3] > 0) {
                    val seconds = res.getQuantityString(labels[3], parts[3], parts[3])
                    return res.getString(R.string.remaining_time_2, minutes, seconds)
                }

                return minutes
            } else {
                return res.getQuantityString(labels[3], parts[3], parts[3])
            }
        }

        fun formatTimeToAlarm(res: Resources, triggerTime: Long): String {
            return res.getString(R.string.time_to_alarm, formatRemainingTime(res, triggerTime))
        }
    }

    /**
     * The field order must match the Parcel constructor, or every later field is misread; a null
     * ringtone is written as a null string and reads back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(alarmId)
        parcel.writeInt(repeat.enabledMask)
        parcel.writeBoolean(isEnabled)
        parcel.writeInt(hour)
        parcel.writeInt(minute)
        parcel.writeString(label)
        parcel.writeBoolean(isPrealarm)
        parcel.writeLong(skipUntil)
        parcel.writeBoolean(isOneTime)
        parcel.writeString(ringtone?.uri)
    }

    override fun describeContents(): Int {
        return 0
    }
}
