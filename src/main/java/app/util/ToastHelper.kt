/*
 * Shows text through one reused Toast, so a new message replaces the current one instead of
 * queuing. The toast is held weakly and recreated after it has been collected.
 */
package app.util

import android.content.Context
import android.widget.Toast
import java.lang.ref.WeakReference

object ToastHelper {
    private var toastRef : WeakReference<Toast>? = null

    @JvmStatic
    fun showToast(context: Context, text : CharSequence) {
        obtainToast(context).apply {
            setText(text)
            show()
        }
    }

    @JvmStatic
    fun showToast(context: Context, resId : Int) {
        obtainToast(context).apply {
            setText(resId)
            show()
        }
    }

    private fun obtainToast(context: Context) : Toast {
        val toast = toastRef?.get()
        if (toast != null) return toast
        // The toast is created with empty text because both callers set the text before show().
        return Toast.makeText(context, "", Toast.LENGTH_SHORT).apply {
            toastRef = WeakReference(this)
        }
    }
}
