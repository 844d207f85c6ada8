/*
 * Lets list item moves be switched off on demand, while every other animation keeps the default
 * item animator behaviour.
 */
package com.nordetra.nightclock.alarmmanager

import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.RecyclerView

class AlarmItemAnimator : DefaultItemAnimator() {
	var suppressAnimations: Boolean = false

	override fun animateMove(viewHolder: RecyclerView.ViewHolder?,
				   fromLeft: Int,
				   fromTop: Int,
				   toLeft: Int,
				   toTop: Int): Boolean {
		return when {
			suppressAnimations -> {
				// Finishing the move right away and returning false tells the list that no move
				// animation is pending.
				dispatchMoveFinished(viewHolder)
				false
			}
			else -> {
				super.animateMove(viewHolder, fromLeft, fromTop, toLeft, toTop)
			}
		}
	}
}
