/*
 * Fades one blow-hole mark by copying each animation frame's Float value into that view's alpha.
 */
package jp.elvirex.android.music.bendingtrainer.ui.tuner

import android.animation.ValueAnimator

import jp.elvirex.android.music.bendingtrainer.model.Channel

class ManualMarkHoleBlowAlphaListener(
        val index: Int,
        val tunerFragment: TunerFragment,
        val beforeChannel: Channel,
        val afterChannel: Channel
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val view = tunerFragment.ivHoleBlow[index]
        // ivHoleBlow may hold null at index, and that frame then changes nothing.
        view?.run {
            alpha = animation.animatedValue as Float
        }
    }
}
