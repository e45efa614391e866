/*
 * When an earlier animation ends, starts a 300 ms fade from 0 to 1 whose frames, through
 * GaugeUpdateListener, show the gauge image for the fragment's stimmung and the after-channel's
 * hole.
 */
package jp.elvirex.android.music.bendingtrainer.ui.bending

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

import jp.elvirex.android.music.bendingtrainer.model.Channel

/**
 * ゲージのフェードインを行うアニメーション終了リスナ。
 * @param fragment 対象フラグメント
 * @param afterChannel 対象チャンネル
 */
class GaugeAnimatorListener(
    val fragment: BendingFragment,
    val afterChannel: Channel
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        val gaugeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
        gaugeAnimator.run {
            duration = 300L
            start()
            // Passes itself so each frame can reach both the fragment and afterChannel.
            addUpdateListener(GaugeUpdateListener(this@GaugeAnimatorListener))
        }
    }
}
