/*
 * Editor that the plug-in host opens to set up a setting that switches between night and day mode.
 * On first creation it checks the radio button stored in any existing bundle. Save is enabled only
 * while a mode is chosen. Save or back returns a bundle with setting_id 1 and extra_night_mode,
 * which FireSettingReceiver applies. Home returns a cancelled result.
 */
package com.nordetra.nightclock.locale

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.CompoundButton
import android.widget.RadioButton
import app.util.BaseActivity
import android.app.Activity
import com.nordetra.nightclock.free.R
import org.jetbrains.anko.bundleOf

class EditSettingActivity : BaseActivity() {

    private lateinit var saveItem : MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_mode)

        supportActionBar!!.apply {
            setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
            setHomeActionContentDescription(R.string.locale_edit_cancel)
            setDisplayHomeAsUpEnabled(true)
        }

        // On recreation the radio buttons restore their own checked state, so the stored bundle is
        // applied only the first time.
        if (savedInstanceState == null) {
            val bundle = intent.getBundleExtra(PluginIntents.bundleExtra)
            // A new setting arrives without a bundle, so neither button is checked and Save starts
            // disabled.
            if (bundle != null) {
                // A bundle that lacks the key selects night, because the read defaults to true.
                if (bundle.getBoolean("extra_night_mode", true)) {
                    findViewById<RadioButton>(com.nordetra.nightclock.R.id.radioModeNight).isChecked = true
                } else {
                    findViewById<RadioButton>(com.nordetra.nightclock.R.id.radioModeDay).isChecked = true
                }
            }
        }

        // Keeps Save enabled only while one of the two modes is checked. A choice restored after a
        // rotation comes before the menu is made, which then takes it from nightModeSelected.
        val changeListener = CompoundButton.OnCheckedChangeListener { compoundButton, b ->
            if (::saveItem.isInitialized) saveItem.isEnabled = nightModeSelected != null
        }

        findViewById<RadioButton>(com.nordetra.nightclock.R.id.radioModeNight).setOnCheckedChangeListener(changeListener)
        findViewById<RadioButton>(com.nordetra.nightclock.R.id.radioModeDay).setOnCheckedChangeListener(changeListener)
    }

    /**
     * Returns true for night, false for day and null when neither radio button is checked.
     */
    private val nightModeSelected : Boolean?
        get() {
            if (findViewById<RadioButton>(com.nordetra.nightclock.R.id.radioModeNight).isChecked) {
                return true
            } else if (findViewById<RadioButton>(com.nordetra.nightclock.R.id.radioModeDay).isChecked) {
                return false
            } else {
                return null
            }
        }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // saveItem is assigned only here, and its enabled state copies the selection at the time
        // the menu is built.
        saveItem = menu.add(0, R.id.save, 0, R.string.locale_edit_save)
                .setIcon(R.drawable.ic_menu_save_white)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setEnabled(nightModeSelected != null)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
                true
            }
            // Save sets the result first and then finishes, so the host receives the chosen mode.
            R.id.save -> {
                saveSetting()

                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * For example, with Day checked this returns RESULT_OK with setting_id 1, extra_night_mode
     * false and the switch-to-day blurb; with nothing checked it returns RESULT_CANCELED.
     */
    private fun saveSetting() {
        val selectedMode = nightModeSelected
        if (selectedMode == null) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            val args = bundleOf("setting_id" to 1, "extra_night_mode" to selectedMode)
            val blurbResId = if (selectedMode) R.string.fab_mode_switchToNight else R.string.fab_mode_switchToDay

            setResult(Activity.RESULT_OK, Intent()
                    .putExtra(PluginIntents.bundleExtra, args)
                    .putExtra(PluginIntents.blurbExtra, getString(blurbResId)))
        }
    }

    /**
     * saveSetting runs before super, so the result is already set when back finishes the activity.
     */
    override fun onBackPressed() {
        saveSetting()
        super.onBackPressed()
    }

    companion object
}
