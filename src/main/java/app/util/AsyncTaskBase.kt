package app.util

import android.content.Context
import android.os.AsyncTask
import java.lang.ref.WeakReference

/**
 * AsyncTask that holds its context weakly: the work runs only while the context is alive, and a
 * non-null result is handed back only if the context still is.
 */
abstract class AsyncTaskBase<Params, Progress, Result, C : Context>(context: C) : AsyncTask<Params, Progress, Result>() {
    private val contextRef = WeakReference(context)

    protected abstract fun runInBackground(context: C, vararg params: Params): Result?

    protected open fun onResult(context: C, result: Result) {
    }

    override fun doInBackground(vararg params: Params): Result? =
            contextRef.get()?.let { runInBackground(it, *params) }

    override fun onPostExecute(result: Result?) {
        val context = contextRef.get()
        if (result != null && context != null) {
            onResult(context, result)
        }
    }
}
