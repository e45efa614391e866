/*
 * Copies each frame's animated float into a text view's alpha, fading it.
 */
package jp.elvirex.android.music.bendingtrainer.ui.bending

import android.animation.ValueAnimator
import android.widget.TextView

/**
 * アルファアニメーションリスナー
 */
class AlphaUpdateListener(private val textView: TextView?) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator?) {
        // Needs a float-valued animator; a null text view skips the update.
        textView?.alpha = animation?.animatedValue as Float
    }
}
