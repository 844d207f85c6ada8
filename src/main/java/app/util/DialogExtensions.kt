package app.util

import android.app.DialogFragment
import android.app.FragmentManager

/** Shows the dialog, ignoring an IllegalStateException thrown by show() */
fun DialogFragment.showSafely(fragmentManager: FragmentManager, tag : String? = null) {
    // show() throws IllegalStateException after the fragment manager's state is saved. The dialog
    // is then not shown.
    try {
        show(fragmentManager, tag)
    } catch (e : IllegalStateException) {
        // ignored
    }
}

/** Shows the dialog, ignoring an IllegalStateException thrown by show() */
fun android.support.v4.app.DialogFragment.showSafely(fragmentManager: android.support.v4.app.FragmentManager, tag : String? = null) {
    // Same rule for the support library's fragment manager.
    try {
        show(fragmentManager, tag)
    } catch (e : IllegalStateException) {
        // ignored
    }
}
