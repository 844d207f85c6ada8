/*
 * Adapts optional lambdas to SeekBar.OnSeekBarChangeListener. Each callback invokes its lambda
 * when one is set and otherwise does nothing.
 */
package view.ext

import android.widget.SeekBar

class SeekBarListener : SeekBar.OnSeekBarChangeListener {

    private var progressListener: ((SeekBar?, Int, Boolean) -> Unit)? = null
    private var startTrackingListener: ((SeekBar?) -> Unit)? = null
    private var stopTrackingListener: ((SeekBar?) -> Unit)? = null

    /**
     * The elvis fallback to Unit keeps the return type Unit when no listener is set.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
            = progressListener?.invoke(seekBar, progress, fromUser) ?: Unit

    fun setProgressListener(listener: (SeekBar?, Int, Boolean) -> Unit) {
        progressListener = listener
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = startTrackingListener?.invoke(seekBar) ?: Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = stopTrackingListener?.invoke(seekBar) ?: Unit
}
