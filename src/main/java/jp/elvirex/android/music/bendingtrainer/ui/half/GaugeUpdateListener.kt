/*
 * On each frame of the gauge fade, this sets the gauge image and its alpha from the animator.
 */
package jp.elvirex.android.music.bendingtrainer.ui.half

import android.animation.ValueAnimator

import jp.elvirex.android.music.bendingtrainer.model.HarmonicaHalfValved

internal class GaugeUpdateListener(private val listener: GaugeAnimationEndListener)
  : ValueAnimator.AnimatorUpdateListener {

  override fun onAnimationUpdate(animator: ValueAnimator) {
    // The image is picked on every frame from the fragment's stimmung and the new channel's
    // holeNo.
    listener.fragment.ivGauge.setImageResource(
      HarmonicaHalfValved.bendingGaugeImage(listener.fragment.stimmung, listener.afterChannel.holeNo)
    )
    listener.fragment.ivGauge.alpha = animator.animatedValue as Float
  }
}
