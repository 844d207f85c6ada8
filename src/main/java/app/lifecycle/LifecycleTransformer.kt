/*
 * Ties an Rx observable to an activity or fragment lifecycle while hiding which kind of provider
 * is behind it. Callers get an instance from forActivity or forFragment and pass each observable
 * to bindToLifecycle. The private implementations delegate to the bindActivity and bindFragment
 * extensions.
 */
package app.lifecycle

import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.android.FragmentEvent
import rx.Observable
import com.nordetra.nightclock.bindActivity
import com.nordetra.nightclock.bindFragment
import com.trello.rxlifecycle.LifecycleProvider

interface LifecycleTransformer {

    /**
     * Returns the observable bound to the held provider's lifecycle events.
     */
    fun <T> bindToLifecycle(observable: Observable<T>): Observable<T>

    companion object {
        fun forActivity(activity: LifecycleProvider<ActivityEvent>): LifecycleTransformer {
            return ActivityTransformer(activity)
        }

        fun forFragment(fragment: LifecycleProvider<FragmentEvent>): LifecycleTransformer {
            return FragmentTransformer(fragment)
        }

        private class ActivityTransformer(val activity: LifecycleProvider<ActivityEvent>) : LifecycleTransformer {
            override fun <T> bindToLifecycle(observable: Observable<T>): Observable<T> {
                return observable.bindActivity(activity)
            }

        }

        private class FragmentTransformer(val fragment: LifecycleProvider<FragmentEvent>) : LifecycleTransformer {
            override fun <T> bindToLifecycle(observable: Observable<T>): Observable<T> {
                return observable.bindFragment(fragment)
            }

        }
    }
}
