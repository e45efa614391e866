/*
 * Slides the fragment's gauge layout vertically, reaching the fragment through the switch
 * listener.
 */
package jp.elvirex.android.music.bendingtrainer.ui.bending

import android.animation.ValueAnimator

/**
 * ゲージのトランスレーションリスナ。
 * @param listener スイッチ変更リスナ
 */
internal class LayoutTranslationListener(private val listener: BendingFragment.switchCheckedChangeListner) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        // Each frame's value is a vertical pixel offset from the layout position and must be a
        // Float.
        listener.fragment.clGauge.translationY = animator.animatedValue as Float
    }
}
