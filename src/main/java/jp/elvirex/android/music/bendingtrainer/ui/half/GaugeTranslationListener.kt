/*
 * Moves the fragment's gauge container vertically to each animated Float value, reaching the
 * fragment through the given listener.
 */
package jp.elvirex.android.music.bendingtrainer.ui.half

import android.animation.ValueAnimator

internal class GaugeTranslationListener(private val listner: HalfFragment.switchCheckedChangeListner) : ValueAnimator.AnimatorUpdateListener {

  override fun onAnimationUpdate(animator: ValueAnimator) {
    listner.fragment.clGauge.translationY = animator.animatedValue as Float
  }
}
