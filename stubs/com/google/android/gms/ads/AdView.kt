/*
 * Stand-in for AdMob's banner (com.google.android.gms.ads, an ad service that is not rebuilt
 * here): a plain view that shows a placeholder banner once an ad is requested.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.DKGRAY)
        setTextColor(Color.WHITE)
    }

    fun loadAd(request: AdRequest) {
        text = "Ad"
    }

    fun pause() {
    }

    fun resume() {
    }

    fun destroy() {
        text = null
    }
}
