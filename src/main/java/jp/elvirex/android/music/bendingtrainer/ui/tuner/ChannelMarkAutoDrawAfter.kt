/*
 * Fades the draw-hole mark at index by copying each animation frame's value into its alpha.
 */
package jp.elvirex.android.music.bendingtrainer.ui.tuner

import android.animation.ValueAnimator
import jp.elvirex.android.music.bendingtrainer.model.Channel

internal class ChannelMarkAutoDrawAfter(private val index: Int, private val fragment: TunerFragment, private val afterChannel: Channel) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The view is looked up on every frame, so a null entry just skips that frame.
        fragment.ivHoleDraw[index]?.apply { alpha = animation.animatedValue as Float }
    }
}
