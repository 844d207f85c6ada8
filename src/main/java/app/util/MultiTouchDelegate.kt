/*
 * Lets one view forward touches to several TouchDelegates. The empty bounds passed to the
 * superclass leave its own area unused.
 */
package app.util

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View

class MultiTouchDelegate(view: View) : TouchDelegate(Rect(), view) {

    private val delegates : MutableList<TouchDelegate> = ArrayList()

    fun addDelegate(delegate: TouchDelegate) {
        delegates.add(delegate)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        var res = false
        val x = event.x
        val y = event.y
        for (delegate in delegates) {
            // A delegate may move the event's coordinates, so the original location is restored
            // before each call.
            event.setLocation(x, y)
            res = delegate.onTouchEvent(event) || res
        }
        return res
    }
}
