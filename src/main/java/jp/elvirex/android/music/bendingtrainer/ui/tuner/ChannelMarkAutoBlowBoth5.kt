/*
 * Fades the blow-hole mark at index by copying each animation frame's value into its alpha.
 */
package jp.elvirex.android.music.bendingtrainer.ui.tuner

import android.animation.ValueAnimator
import jp.elvirex.android.music.bendingtrainer.model.Channel

internal class ChannelMarkAutoBlowBoth5(private val index: Int, private val fragment: TunerFragment, private val beforeChannel: Channel, private val afterChannel: Channel) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The view is looked up again on each frame, so a null entry silently skips that frame
        // entirely.
        fragment.ivHoleBlow[index]?.apply { alpha = animation.animatedValue as Float }
    }
}
