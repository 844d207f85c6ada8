/*
 * Extensions that tie an Observable to an activity or fragment lifecycle, so the stream ends at
 * the matching lifecycle event, and then deliver its items on the Android main thread.
 */
package com.nordetra.nightclock

import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.android.FragmentEvent
import com.trello.rxlifecycle.android.RxLifecycleAndroid
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

fun <T> Observable<T>.bindActivity(activity: LifecycleProvider<ActivityEvent>): Observable<T> {
    // observeOn comes after the binding, so only items that pass it move to the main thread.
    return this.compose<T>(RxLifecycleAndroid.bindActivity<T>(activity.lifecycle()))
            .observeOn(AndroidSchedulers.mainThread())

}

fun <T> Observable<T>.bindFragment(fragment: LifecycleProvider<FragmentEvent>): Observable<T> {
    return this.compose<T>(RxLifecycleAndroid.bindFragment<T>(fragment.lifecycle()))
            .observeOn(AndroidSchedulers.mainThread())
}
