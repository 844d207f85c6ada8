/*
 * Wraps a sorted list so it can be read as a Kotlin collection. It can also be bulk-replaced with
 * a new set of items in one batch, with old and new items matched through the callback's identity
 * check.
 */
package com.nordetra.nightclock.alarmmanager

import android.support.v7.util.SortedList

class AlarmList<T>(
		klass: Class<T>,
		private val callback: SortedList.Callback<T>
) : SortedList<T>(klass, callback), Collection<T> {

	override val size: Int
		get() = super.size()

	fun replaceItems(newItems: List<T>) {
		beginBatchedUpdates()
		// Walks backwards so that removing index i does not shift the indices still to visit.
		for (i in this.size - 1 downTo 0) {
			val oldItem = get(i)
			// drop entries that have no counterpart in the new items
			if (!newItems.any { callback.areItemsTheSame(it, oldItem) }) {
				removeItemAt(i)
			}
		}
		addAll(newItems)
		endBatchedUpdates()
	}

	/**
	 * Scans every item comparing with equals, not with the callback's identity check.
	 */
	override fun contains(element: T) = iterator().asSequence().contains(element)

	override fun containsAll(elements: Collection<T>) = elements.all { contains(it) }

	override fun isEmpty(): Boolean {
		return size == 0
	}

	override fun iterator(): Iterator<T> {
		return object : AbstractIterator<T>() {
			private var index = 0

			override fun computeNext() {
				// walks the list by position
				if (index < this@AlarmList.size) {
					setNext(this@AlarmList.get(index))
				} else {
					done()
				}
				index++
			}
		}
	}
}
