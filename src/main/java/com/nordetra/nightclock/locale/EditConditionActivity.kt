/*
 * Editor that the plug-in host opens to set up the condition. It offers one condition: tapping the
 * button returns a blurb and a bundle with condition_id 1, which QueryConditionReceiver maps to
 * the ringing state. The home button returns a cancelled result instead.
 */
package com.nordetra.nightclock.locale

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.Button
import com.nordetra.nightclock.free.R
import org.jetbrains.anko.bundleOf

class EditConditionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_condition)

        // The !! throws if the theme provides no support action bar.
        supportActionBar!!.apply {
            setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
            setHomeActionContentDescription(R.string.locale_edit_cancel)
            setDisplayHomeAsUpEnabled(true)
        }

        findViewById<Button>(com.nordetra.nightclock.R.id.conditionRinging).setOnClickListener {
            buildResult()
        }
    }

    private fun buildResult() {
        // condition_id 1 must match the case handled in QueryConditionReceiver; any other id is
        // answered as unknown.
        setResult(RESULT_OK, Intent()
                .putExtra(PluginIntents.blurbExtra, getString(R.string.locale_ringing_blurb))
                .putExtra(PluginIntents.bundleExtra, bundleOf("condition_id" to 1)))
        // The result is set before finishing, so the host receives it when this activity closes.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
