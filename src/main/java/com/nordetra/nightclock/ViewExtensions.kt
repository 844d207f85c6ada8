/*
 * View helpers that animate height, run code once before the next draw, fade views in and out,
 * toggle visibility, set elevation through ViewCompat, and tint images on both older and newer
 * platform levels.
 */
package com.nordetra.nightclock

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Build
import android.support.annotation.ColorInt
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.support.v4.view.ViewCompat

/**
 * Returns an animator that has not been started, so the caller must start it. Each frame writes
 * the animated value into layoutParams.height and requests a layout, so layout params must already
 * be set or the !! throws.
 */
fun View.animateHeight(start: Int, end: Int): ValueAnimator {
    val animator = ValueAnimator.ofInt(start, end)
    animator.addUpdateListener { valueAnimator ->
        val layoutParams = this.layoutParams!!
        layoutParams.height = valueAnimator.animatedValue as Int
        this.requestLayout()
    }
    return animator
}

inline fun View.doOnPreDraw(crossinline action: (view: View) -> Unit) {
    val vto = viewTreeObserver
    val listener = object : ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            // The listener removes itself before it runs the action, so the action runs once, and
            // returning false cancels this drawing pass.
            viewTreeObserver.removeOnPreDrawListener(this)
            action(this@doOnPreDraw)
            return false
        }
    }
    vto.addOnPreDrawListener(listener)
}

fun View.fadeIn(): ViewPropertyAnimator {
    // Alpha is reset to 0 before the view becomes visible, so it does not flash at full opacity.
    alpha = 0f
    visibility = View.VISIBLE
    return animate().alpha(1f)
}

fun View.fadeOut(): ViewPropertyAnimator {
    // GONE is set only when the fade ends, so the view keeps its layout space while it fades.
    return animate().alpha(0f).withEndAction { visibility = View.GONE }
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun View.applyElevation(elevation: Float) {
    ViewCompat.setElevation(this, elevation)
}

fun View.applyTranslationZ(translationZ: Float) {
    ViewCompat.setTranslationZ(this, translationZ)
}

fun ImageView.tintImage(@ColorInt color: Int) {
    // The imageTint properties exist from Lollipop on; older versions get the same SRC_ATOP colour
    // through a colour filter.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        imageTintMode = PorterDuff.Mode.SRC_ATOP
        imageTintList = ColorStateList.valueOf(color)
    } else {
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }
}
