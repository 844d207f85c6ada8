/*
 * Adapts a Kotlin lambda to View.OnClickListener, passing the clicked view through.
 */
package view.ext

import android.view.View

class ClickListener(private val action: (View?) -> Unit) : View.OnClickListener {
    override fun onClick(view: View?) = action.invoke(view)
}
