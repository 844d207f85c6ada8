/*
 * Adds an ad banner and a buy-or-donate prompt to the preferences screen. The host calls addAdView
 * with a preference fragment, which adds an ad view at the end of that fragment's view and starts
 * loading an ad. The activity then resumes, pauses and destroys that ad view in step with its own
 * lifecycle. A list footer opens BuyDonateDialog, which shows HTML text read from a raw resource
 * and offers to open the market page. Every button press in the dialog is then recorded as an
 * analytics event.
 */
package com.nordetra.nightclock.flavor

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import analytics.AnalyticsEvent
import ads.AdRequester
import app.util.showSafely
import com.google.android.gms.ads.AdView
import com.nordetra.nightclock.NightclockApplication
import com.nordetra.nightclock.free.R
import com.nordetra.nightclock.pref.PrefFragmentHost
import java.io.IOException
import java.io.InputStreamReader

class Preferences : PrefFragmentHost() {

    private var adView: AdView? = null

    override fun addAdView(fragment : PreferenceFragment) {
        // The fragment's view must already exist and be a ViewGroup, so this runs only after the
        // fragment has built its view.
        val parent = fragment.view as ViewGroup
        // The ad is inflated against the parent only to get matching layout params; it is attached
        // separately below.
        val ad = LayoutInflater.from(this).inflate(R.layout.ad, parent, false) as AdView
        adView = ad

        // Using childCount as the index puts the ad after every existing child.
        parent.addView(ad, parent.childCount)
        AdRequester.loadAd(ad)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The footer is inflated against the list for its layout params and handed to
        // setListFooter rather than being attached directly.
        setListFooter(LayoutInflater.from(this).inflate(R.layout.buy_donate_item, listView, false)
                .apply {
                    setOnClickListener {
                        BuyDonateDialog().showSafely(fragmentManager)
                    }
                })
    }

    /**
     * adView stays null until addAdView runs, so the safe calls here and in onPause and onDestroy
     * do nothing before then.
     */
    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    override fun onPause() {
        super.onPause()
        adView?.pause()
    }

    override fun onDestroy() {
        // The ad is destroyed before the activity's own teardown runs.
        adView?.destroy()
        super.onDestroy()
    }

    class BuyDonateDialog : DialogFragment(), DialogInterface.OnClickListener {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            var desc = "";
            try {
                // The raw resource is read as UTF-8 text and closed by use, even when reading
                // fails.
                InputStreamReader(resources.openRawResource(R.raw.buy_donate), Charsets.UTF_8).use { reader -> 
                    desc = reader.readText()
                }
            } catch (e: IOException) {
            }
            
            val webView = WebView(activity).apply {
                setBackgroundColor(0)
                // With a null base URL, the text is loaded as UTF-8 HTML and relative links have
                // no base to resolve against.
                loadDataWithBaseURL(null, desc, "text/html", "UTF-8", null)
                setBackgroundColor(0)
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }

            return AlertDialog.Builder(activity)
                    .setTitle(R.string.buy_donate)
                    .setView(webView)
                    .setPositiveButton(R.string.to_market, this)
                    .setNegativeButton(R.string.no_thanks, this)
                    .create()
        }

        /**
         * This listener handles both buttons, so the branch on which decides between opening the
         * market and cancelling.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            var openedMarket = false

            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    openedMarket = true

                    val marketUri = Uri.Builder()
                            .scheme("market")
                            .authority("details")
                            .appendQueryParameter("id", "com.example.nightclock.adfree")
                            .appendQueryParameter("referrer", "utm_source=nightclock_free&utm_medium=BuyDonateDialog")
                            .build()

                    val marketIntent = Intent(Intent.ACTION_VIEW)
                            .setData(marketUri)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)

                    // Starting the intent only when an activity resolves it avoids a crash on
                    // devices with no app that handles the market scheme.
                    if (marketIntent.resolveActivity(activity.packageManager) != null) {
                        startActivity(marketIntent)
                    } else {
                        Toast.makeText(activity, "You have no Google Play installed!", Toast.LENGTH_SHORT).show()
                    }

                    dialog.dismiss()
                }
                DialogInterface.BUTTON_NEGATIVE -> dialog.cancel()
            }

            // The event is sent for any button press; "Visited Market" is "Yes" whenever the
            // positive button was pressed, even when no market app was found.
            NightclockApplication.getTracker(activity).track(AnalyticsEvent("Ads", "Buy Donate Dialog")
                    .putAttribute("Visited Market", if (openedMarket) "Yes" else "No"))
        }
    }
}
