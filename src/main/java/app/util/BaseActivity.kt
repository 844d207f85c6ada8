/*
 * Base activity that writes each lifecycle callback to the Crashlytics log under the logger tag,
 * adding isFinishing on pause and isChangingConfigurations on stop. Creation-side callbacks log
 * after calling super, and teardown callbacks log before calling it.
 */
package app.util

import android.os.Bundle
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.trello.rxlifecycle.components.support.RxAppCompatActivity
import org.jetbrains.anko.AnkoLogger

open class BaseActivity : RxAppCompatActivity(), AnkoLogger {
    /**
     * Reuses AnkoLogger's default tag, which is based on the runtime class, so subclasses log
     * under their own names.
     */
    override val loggerTag: String = super<AnkoLogger>.loggerTag

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Crashlytics.log(Log.DEBUG, loggerTag, "onCreate()")
    }

    override fun onStart() {
        super.onStart()
        Crashlytics.log(Log.DEBUG, loggerTag, "onStart()")
    }

    override fun onResume() {
        super.onResume()
        Crashlytics.log(Log.DEBUG, loggerTag, "onResume()")
    }

    override fun onPause() {
        Crashlytics.log(Log.DEBUG, loggerTag, "onPause(), isFinishing = " + isFinishing)
        super.onPause()
    }

    override fun onStop() {
        Crashlytics.log(Log.DEBUG, loggerTag, "onStop(), isChangingConfigurations = " +
                isChangingConfigurations)
        super.onStop()
    }

    override fun onDestroy() {
        Crashlytics.log(Log.DEBUG, loggerTag, "onDestroy()")
        super.onDestroy()
    }
}
