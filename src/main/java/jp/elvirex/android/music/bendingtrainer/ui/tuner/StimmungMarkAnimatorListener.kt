package jp.elvirex.android.music.bendingtrainer.ui.tuner

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

class StimmungMarkAnimatorListener(
        val tunerFragment: TunerFragment,
        val x: Float
) : AnimatorListenerAdapter() {
    // Moves the mark to x and fades it back in once the previous animation has ended
    override fun onAnimationEnd(animation: Animator) {
        // Each end callback builds and starts a fresh 300 ms fade from 0 to 1.
        val alphaAnimator = ValueAnimator.ofFloat(0f, 1f).apply { duration = 300 }.also { it.start() }
        alphaAnimator.addUpdateListener { valueAnimator ->
            tunerFragment.ivStimmungMark.run {
                // The mark is moved inside the fade, so it reaches x while still nearly
                // transparent.
                translationX = x
                alpha = valueAnimator.animatedValue as Float
            }
        }
    }
}
