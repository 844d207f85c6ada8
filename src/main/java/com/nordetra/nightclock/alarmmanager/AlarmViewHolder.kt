package com.nordetra.nightclock.alarmmanager

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.ToggleButton
import com.nordetra.nightclock.applyTranslationZ
import com.nordetra.nightclock.free.R
import org.jetbrains.anko.dip

/**
 * One row of the alarm list (layout alarm_item_inline). The selected row is revealed: its details
 * show, the short label hides and the row is raised.
 */
class AlarmViewHolder(itemView: ViewGroup, private val animator: AlarmItemAnimator) : RecyclerView.ViewHolder(itemView) {
    val timeView: TextView = itemView.findViewById(R.id.time)
    val amPmView: TextView = itemView.findViewById(R.id.amPm)
    val labelView: TextView = itemView.findViewById(R.id.label)
    val labelSecondary: TextView = itemView.findViewById(R.id.labelSecondary)
    val enabledToggle: CompoundButton = itemView.findViewById(R.id.enabled)
    val skipToggle: CompoundButton = itemView.findViewById(R.id.snooze)
    val ringtoneView: TextView = itemView.findViewById(R.id.ringtone)
    val repeatView: TextView = itemView.findViewById(R.id.repeat)
    val dayToggles: Array<ToggleButton> = itemView.findViewById<ViewGroup>(R.id.days).let { days ->
        Array(days.childCount) { days.getChildAt(it) as ToggleButton }
    }
    private val details: View = itemView.findViewById(R.id.details)
    private var revealed = false

    fun isRevealed(): Boolean = revealed

    /** The elevation of a revealed row. */
    fun revealElevation(): Float = itemView.context.dip(4).toFloat()

    fun setSelectionState(selected: Boolean, animate: Boolean) {
        revealed = selected
        // Without animation the rows below move to their new place at once.
        animator.suppressAnimations = !animate
        details.visibility = if (selected) View.VISIBLE else View.GONE
        labelView.visibility = if (selected) View.INVISIBLE else View.VISIBLE
        itemView.applyTranslationZ(if (selected) revealElevation() else 0f)
    }
}
