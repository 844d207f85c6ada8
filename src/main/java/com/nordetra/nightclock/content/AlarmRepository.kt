/*
 * Declares alarm storage: blocking reads and writes beside RxJava Observable variants for
 * watching, deleting and inserting alarms.
 */
package com.nordetra.nightclock.content

import rx.Observable
import com.nordetra.nightclock.alarm.Alarm

interface AlarmRepository {
    fun getEarliestSkipUntil(): Long

    fun getAlarms(): List<Alarm>

    fun observeAlarms(): Observable<List<Alarm>>

    /**
     * Returns null for an unknown id.
     */
    fun getAlarm(id: Long): Alarm?

    fun getNextAlarm(): Alarm?

    fun deleteAlarm(alarm: Alarm): Observable<Unit>

    fun insertAlarm(alarm: Alarm): Observable<Long>

    /**
     * Returns its Long synchronously, unlike insertAlarm, which delivers its Long through an
     * Observable.
     */
    fun upsertAlarm(alarm: Alarm): Long

    fun refresh()
}
