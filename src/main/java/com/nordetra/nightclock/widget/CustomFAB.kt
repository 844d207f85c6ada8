/*
 * Shrinks the touch target of a floating action button on devices older than Lollipop. Only a
 * centred 40dp square accepts the start of a gesture. On newer versions every touch goes straight
 * to the superclass.
 */
package com.nordetra.nightclock.widget

import android.content.Context
import android.graphics.RectF
import android.os.Build
import android.support.design.widget.FloatingActionButton
import android.util.AttributeSet
import android.view.MotionEvent
import org.jetbrains.anko.dip

class CustomFAB @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
             defStyleAttr: Int = 0) : FloatingActionButton(context, attrs, defStyleAttr) {

    /**
     * Computed on first use from the size the view has at that moment and never updated after
     * that. For example, a 56dp button is cropped by (56 - 40) / 2 = 8dp on each side.
     */
    private val hitRect by lazy(LazyThreadSafetyMode.NONE) {
        val rect = RectF()
        rect.right = width.toFloat()
        rect.bottom = height.toFloat()
        val borderOffset = context.dip(40)
        val cropX = (rect.width() - borderOffset) / 2
        val cropY = (rect.height() - borderOffset) / 2
        rect.left += cropX
        rect.right -= cropX
        rect.top += cropY
        rect.bottom -= cropY
        rect
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Before Lollipop, touches outside the centered 40dp area are ignored
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (event.actionMasked == MotionEvent.ACTION_DOWN && !hitRect.contains(event.x, event.y)) {
                // Rejecting the down event means this view takes no part in the rest of that
                // gesture.
                return false
            }
        }
        return super.onTouchEvent(event)
    }
}
