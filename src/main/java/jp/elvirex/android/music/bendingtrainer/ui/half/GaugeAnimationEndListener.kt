/*
 * When an earlier animation ends, this starts a 300 ms fade from 0 to 1 whose updates redraw the
 * fragment's gauge for afterChannel.
 */
package jp.elvirex.android.music.bendingtrainer.ui.half

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

import jp.elvirex.android.music.bendingtrainer.model.Channel

class GaugeAnimationEndListener(
  val fragment: HalfFragment,
  val afterChannel: Channel) : AnimatorListenerAdapter() {

  override fun onAnimationEnd(animation: Animator) {
    val animator = ValueAnimator.ofFloat(0f, 1f)
    animator.duration = 300
    animator.start()

    // The update listener reads the fragment and afterChannel through this object.
    animator.addUpdateListener(GaugeUpdateListener(this))
  }
}
