package com.nordetra.nightclock.alarmmanager

class AlarmList<T>(
		klass: Class<T>,
		private val callback: w.c_2.b_2<T>
) : w.c_2<T>(klass, callback), Collection<T> {

	override val size: Int
		get() = super.size()

	fun replaceItems(newItems: List<T>) {
		a()
		// The loop walks backwards so that removing index i does not shift indices still to be
		// visited.
		for (i in this.size - 1 downTo 0) {
			val oldItem = b(i)
			// drop entries that have no counterpart in the new items
			if (!newItems.any { callback.a(it, oldItem) }) {
				a(i)
			}
		}
		a(newItems)
		b()
	}

	/**
	 * This is a linear walk through the iterator.
	 */
	override fun contains(element: T) = iterator().asSequence().contains(element)

	override fun containsAll(elements: Collection<T>) = elements.all { contains(it) }

	override fun isEmpty(): Boolean {
		return size == 0
	}

	override fun iterator(): Iterator<T> {
		return object : bf.a_2<T>() {
			private var index = 0

			override fun a() {
				// walks the list by position
				if (index < this@AlarmList.size) {
					a(this@AlarmList.b(index))
				} else {
					b()
				}
				// index advances on every call, including calls past the end.
				index++
			}
		}
	}
}
