/*
 * Drives a text view's alpha from a Float value animator.
 */
package jp.elvirex.android.music.bendingtrainer.ui.half

import android.animation.ValueAnimator
import android.widget.TextView

class AlphaUpdateListener(private val textView: TextView?) :
    ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        // A null view is skipped, and a non-Float animated value throws.
        textView?.alpha = animation.animatedValue as Float
    }
}
