/*
 * Slides the fragment's gauge container vertically, using each animated float as its translationY
 * in pixels. The container is reached through the switch listener's fragment.
 */
package jp.elvirex.android.music.bendingtrainer.ui.over

import android.animation.ValueAnimator

class SwitchGaugeAnimationListener(
        private val listner: OverFragment.switchCheckedChangeListner
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        listner.fragment.clGauge.translationY = animator.animatedValue as Float
    }
}
