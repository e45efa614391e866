/*
 * When another animation ends, this fades the fragment's gauge image in over 300 ms, from fully
 * transparent to opaque. It shows the over-gauge picture chosen by the stimmung and the target
 * channel's hole number.
 */
package jp.elvirex.android.music.bendingtrainer.ui.over

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import jp.elvirex.android.music.bendingtrainer.model.Channel
import jp.elvirex.android.music.bendingtrainer.model.Harmonica

class NoteNameAutoEndListener(
        private val fragment: OverFragment,
        private val afterChannel: Channel
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        val animator1 = ValueAnimator.ofFloat(0f, 1f)
        animator1.duration = 300
        animator1.start()
        animator1.addUpdateListener { updateAnimation: ValueAnimator ->
            run {
                // The image is set again on every frame, so the picture is in place from the first
                // update.
                fragment.ivGauge.setImageResource(Harmonica.overGaugeImage(fragment.stimmung, afterChannel.holeNo))
                fragment.ivGauge.alpha = updateAnimation.animatedValue as Float
            }
        }
    }
}
