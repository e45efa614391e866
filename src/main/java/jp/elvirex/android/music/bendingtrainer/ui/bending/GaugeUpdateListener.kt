/*
 * On each frame of the gauge fade, sets the fragment's gauge image from
 * Harmonica.bendingGaugeImage, then sets the gauge's alpha to the frame's value.
 */
package jp.elvirex.android.music.bendingtrainer.ui.bending

import android.animation.ValueAnimator

import jp.elvirex.android.music.bendingtrainer.model.Harmonica

/**
 * ゲージのアニメーション更新リスナ。
 * @param listener ゲージのアニメーションリスナ
 */
class GaugeUpdateListener(private val listener: GaugeAnimatorListener) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        // Stimmung and hole number are read again on every frame, not fixed when the fade starts.
        listener.fragment.ivGauge.setImageResource(
            Harmonica.bendingGaugeImage(listener.fragment.stimmung, listener.afterChannel.holeNo)
        )
        listener.fragment.ivGauge.alpha = animator.animatedValue as Float
    }
}
