/*
 * Mirrors each animation frame's value onto one button's alpha, fading it in or out.
 */
package jp.elvirex.android.music.bendingtrainer.ui.tuner

import android.animation.ValueAnimator
import android.widget.Button

internal class ButtonAlphaListener17(private val button: Button?) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // A null button skips the frame; the cast throws unless the animator produces Float
        // values.
        button?.apply { alpha = animation.animatedValue as Float }
    }
}
