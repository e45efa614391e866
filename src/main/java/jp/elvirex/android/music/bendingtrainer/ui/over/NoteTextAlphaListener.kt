/*
 * Copies each animation frame's float value to a text view's alpha, and does nothing when the view
 * is null.
 */
package jp.elvirex.android.music.bendingtrainer.ui.over

import android.animation.ValueAnimator
import android.widget.TextView

class NoteTextAlphaListener(
        private val textView: TextView?
) : ValueAnimator.AnimatorUpdateListener{
    override fun onAnimationUpdate(updateAnimation: ValueAnimator?) {
        textView?.let { tv -> tv.alpha = updateAnimation?.animatedValue as Float }
    }
}
