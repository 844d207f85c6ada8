/*
 * Shows alarms in a RecyclerView, holding them in an AlarmList that a SortedListAdapterCallback
 * keeps in AlarmComparators order and turns into adapter notifications. Clicks on a row's views
 * become listener callbacks or presenter calls, keyed by the holder's current adapter position,
 * and each is followed by a rebind of that row. At most one alarm is selected, tracked by id. Rows
 * whose selection changed are recorded in selectedPositions, so their next bind animates.
 * presenter has to be assigned before any toggle is clicked.
 */
package com.nordetra.nightclock.alarmmanager

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.media.RingtoneManager
import android.support.v7.widget.util.SortedListAdapterCallback
import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ToggleButton
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmTone
import com.nordetra.nightclock.alarm.TimeFormatFactory
import com.nordetra.nightclock.free.R
import java.util.Calendar
import java.util.HashSet
import kotlin.properties.Delegates

class AlarmsAdapter(
    private val context: Context,
    private val listener: AlarmActionListener,
    private val animator: AlarmItemAnimator
) : RecyclerView.Adapter<AlarmViewHolder>() {

    interface AlarmActionListener {
        fun onAlarmOpened(alarm: Alarm)
        fun onAlarmSelected(position: Int)
        fun onLabelClicked(alarm: Alarm)
        fun onRingtoneClicked(alarm: Alarm)
    }

    /**
     * Delegates.notNull throws IllegalStateException if this is read before being set, and the
     * toggle click handlers read it.
     */
    var presenter: AlarmsContract.Presenter by Delegates.notNull()
    /**
     * A negative value means nothing is selected, which is how updateSelection and toggleSelection
     * treat -1.
     */
    var selectedId: Long = -1
        private set

    /**
     * Read once at construction, so a later change to the system 24-hour setting is not picked up
     * by this adapter.
     */
    private val is24HourFormat: Boolean = DateFormat.is24HourFormat(context)
    /**
     * Shared scratch calendar: onBindViewHolder passes it to advanceToNextTrigger and then to the
     * formatter and getWeekDaysFor, and ToggleClickListener reuses it.
     */
    private val calendar: Calendar = Calendar.getInstance()
    private val formatter: TimeFormatFactory.ClockFormatter = TimeFormatFactory.createFormatter(context)
    // positions whose selection change is animated on their next bind
    private val selectedPositions: MutableSet<Int> = HashSet()
    val alarms: AlarmList<Alarm>
    private val hasRingtonePicker: Boolean
    /**
     * These are filled from the time view's colours in onCreateViewHolder and stay -1 until the
     * first holder is created.
     */
    private var defaultTextColor: Int = -1
    private var disabledTextColor: Int = -1

    init {
        // Stable ids come from alarmId through getItemId.
        setHasStableIds(true)
        // Passing this adapter lets the callback send insert, remove, move and change
        // notifications for the sorted list.
        alarms = AlarmList(Alarm::class.java, AlarmDiffCallback(this))
        // If no activity handles the ringtone picker intent, onCreateViewHolder disables the
        // ringtone view instead of attaching a click handler.
        hasRingtonePicker = context.packageManager.resolveActivity(
            Intent(RingtoneManager.ACTION_RINGTONE_PICKER), 0) != null
    }

    override fun getItemCount(): Int = alarms.size()

    override fun getItemId(position: Int): Long = getAlarm(position).alarmId

    fun getAlarm(position: Int): Alarm = alarms[position]

    /**
     * Returns the alarm's position, or null when no alarm has that id, in which case the selection
     * is left unchanged.
     */
    fun selectAlarm(id: Long, scroll: Boolean = false): Int? {
        val position = findPosition(id)
        position?.let { updateSelection(id, it, scroll) }
        return position
    }

    /**
     * Does nothing if id is already selected. For example, moving from id 5 at position 2 to id 9
     * at position 0 with scroll rebinds positions 2 and 0, marks both to animate and reports
     * position 0 to the listener.
     */
    private fun updateSelection(id: Long, position: Int, scroll: Boolean) {
        if (selectedId != id) {
            if (selectedId >= 0) {
                findPosition(selectedId)?.let {
                    if (scroll) selectedPositions.add(it)
                    notifyItemChanged(it)
                }
            }
            selectedId = id
            if (scroll) {
                selectedPositions.add(position)
                listener.onAlarmSelected(position)
            }
            notifyItemChanged(position)
        }
    }

    /**
     * A position of -1 comes from a holder no longer bound and is ignored. Clicking the selected
     * row clears the selection, and clicking another row selects it with animation; every row is
     * then rebound.
     */
    private fun toggleSelection(position: Int) {
        if (position >= 0) {
            val id: Long = getItemId(position)
            if (selectedId == id) {
                selectedId = -1
                selectedPositions.add(position)
                notifyItemChanged(position)
            } else {
                updateSelection(id, position, true)
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Linear scan that returns the first match, so the cost grows with the list size.
     */
    private fun findPosition(id: Long): Int? {
        for (i in 0 until alarms.size()) {
            if (getAlarm(i).alarmId == id) {
                return i
            }
        }
        return null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlarmViewHolder {
        // Skips the action when the holder has no adapter position, which avoids indexing the list
        // with -1.
        fun withAlarm(holder: AlarmViewHolder, action: (Alarm) -> Unit) {
            val pos = holder.adapterPosition
            if (pos >= 0) action.invoke(getAlarm(pos))
        }

        val itemView = LayoutInflater.from(context).inflate(R.layout.alarm_item_inline, parent, false) as ViewGroup
        val holder = AlarmViewHolder(itemView, animator)
        holder.amPmView.visibility = if (is24HourFormat) View.GONE else View.VISIBLE
        holder.labelView.setSelected(true)
        holder.labelView.requestFocus()

        // A click anywhere else on the row toggles its selection.
        itemView.setOnClickListener(View.OnClickListener { toggleSelection(holder.adapterPosition) })

        holder.timeView.setOnClickListener { withAlarm(holder) { alarm -> listener.onAlarmOpened(alarm) } }
        holder.labelSecondary.setOnClickListener { withAlarm(holder) { listener.onLabelClicked(it) } }

        // Rebinding after the presenter call redraws the row from the alarm now stored at that
        // position.
        holder.enabledToggle.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos >= 0) {
                presenter.setAlarmEnabled(pos, holder.enabledToggle.isChecked)
            }
            notifyItemChanged(pos)
        }

        holder.skipToggle.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos >= 0) {
                presenter.setAlarmSkipped(pos, holder.skipToggle.isChecked)
            }
            notifyItemChanged(pos)
        }

        // Each day toggle carries its index, which selects the matching entry from getWeekDaysFor
        // on click.
        for (i in holder.dayToggles.indices) {
            val toggle = holder.dayToggles[i]
            toggle.setOnClickListener(ToggleClickListener(i, toggle, this, holder))
        }

        if (hasRingtonePicker) {
            holder.ringtoneView.setOnClickListener { withAlarm(holder) { listener.onRingtoneClicked(it) } }
        } else {
            holder.ringtoneView.isEnabled = false
        }

        // Each new holder overwrites these shared colours; the disabled colour is the one listed
        // for an empty state set, falling back to the default colour.
        val cs: ColorStateList = holder.timeView.textColors!!
        defaultTextColor = cs.defaultColor
        disabledTextColor = cs.getColorForState(IntArray(0), defaultTextColor)

        return holder
    }

    override fun onBindViewHolder(holder: AlarmViewHolder, position: Int) {
        val alarm = getAlarm(position)
        // The shown time comes from whatever advanceToNextTrigger leaves in the shared calendar.
        alarm.advanceToNextTrigger(calendar)
        formatter.display(calendar, holder.timeView, holder.amPmView)

        holder.labelView.text = alarm.label
        holder.labelSecondary.text = alarm.label

        // Skipped only while skipUntil is in the future; the default colour needs the alarm
        // enabled and not skipped.
        val skipped = alarm.skipUntil > System.currentTimeMillis()
        val enabled = alarm.isEnabled && !skipped
        val textColor = if (enabled) defaultTextColor else disabledTextColor
        holder.timeView.setTextColor(textColor)
        holder.amPmView.setTextColor(textColor)

        // Skipping is offered only while the alarm is enabled.
        holder.skipToggle.isChecked = skipped
        holder.skipToggle.isEnabled = alarm.isEnabled
        holder.enabledToggle.isChecked = alarm.isEnabled

        // Day entries map to dayToggles by index, and labels are cut to two characters, so
        // "Monday" shows as "Mo".
        val days = alarm.repeat.getWeekDaysFor(calendar)
        for (i in days.indices) {
            var label: String = days[i].getLabel(true)
            if (label.length > 2) label = label.substring(0, 2)
            val toggle = holder.dayToggles[i]
            toggle.text = label
            toggle.isChecked = days[i].isEnabled
        }

        // Repeating days take priority over the one-time text, and an alarm with neither shows the
        // no-repeat text.
        holder.repeatView.text =
                when {
                    alarm.repeat.isAnyEnabled() -> alarm.repeat.describe(context.resources)
                    alarm.isOneTime -> context.getString(R.string.repeat_oneTime)
                    else -> context.getString(R.string.repeat_none)
                }

        val tone: AlarmTone? = alarm.ringtone
        // A silent tone gets its own text; a ringtone that cannot be loaded gives null, which
        // falls back to the default ringtone label.
        val toneTitle: String? = when {
            tone == AlarmTone.SILENT -> context.getString(R.string.ringtone_silent)
            tone != null -> RingtoneManager.getRingtone(context, tone.parsedUri)?.getTitle(context)
            else -> null
        }

        holder.ringtoneView.text = toneTitle ?: context.getText(R.string.label_default_ringtone)

        // remove is true only for a marked position, so each marked change animates on just one
        // bind.
        val animate = selectedPositions.remove(position)
        holder.setSelectionState(alarm.alarmId == selectedId, animate)
    }

    private class ToggleClickListener(
        private val index: Int,
        private val button: ToggleButton,
        private val adapter: AlarmsAdapter,
        private val holder: AlarmViewHolder
    ) : View.OnClickListener {

        /**
         * Sets the chosen day from the button state, saves the alarm through the presenter, then
         * rebinds the row.
         */
        override fun onClick(v: View) {
            val pos = holder.adapterPosition
            if (pos >= 0) {
                val alarm = adapter.getAlarm(pos)
                val days = alarm.repeat.getWeekDaysFor(adapter.calendar)
                days[index].isEnabled = button.isChecked
                adapter.presenter.saveAlarm(alarm)
            }
            adapter.notifyItemChanged(pos)
        }
    }

    /**
     * The sorted list uses compare for ordering, areItemsTheSame to match alarms by id, and
     * areContentsTheSame to decide whether a matched alarm needs a change notification.
     */
    private class AlarmDiffCallback(adapter: RecyclerView.Adapter<*>) : SortedListAdapterCallback<Alarm>(adapter) {

        override fun compare(lhs: Alarm, rhs: Alarm): Int = compareByOrder(lhs, rhs)

        override fun areContentsTheSame(lhs: Alarm, rhs: Alarm): Boolean = hasSameContents(lhs, rhs)

        override fun areItemsTheSame(lhs: Alarm, rhs: Alarm): Boolean = hasSameId(lhs, rhs)

        fun compareByOrder(lhs: Alarm, rhs: Alarm): Int = AlarmComparators.compareAlarms(lhs, rhs)

        fun hasSameContents(lhs: Alarm, rhs: Alarm): Boolean = AlarmComparators.hasSameContents(lhs, rhs)

        fun hasSameId(lhs: Alarm, rhs: Alarm): Boolean = AlarmComparators.hasSameId(lhs, rhs)
    }

}
