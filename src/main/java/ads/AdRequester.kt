/*
 * Loads an ad into the given view using a default request.
 */
package ads

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

object AdRequester {
    @JvmStatic
    fun loadAd(adView: AdView) {
        adView.loadAd(AdRequest.Builder().build())
    }
}
