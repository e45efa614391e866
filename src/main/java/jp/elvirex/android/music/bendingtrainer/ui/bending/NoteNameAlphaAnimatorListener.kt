/*
 * When a prior animation ends, fades one note-name text view from 0 to its target alpha over 300
 * ms and relabels it.
 */
package jp.elvirex.android.music.bendingtrainer.ui.bending

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.widget.TextView

import jp.elvirex.android.music.bendingtrainer.enum_.Note

class NoteNameAlphaAnimatorListener (
    private val index: Int,
    private val textView: TextView?,
    private val beforeAlphas: ArrayList<Number>,
    private val afterAlphas: ArrayList<Number>,
    private val afterMidiNo: Int
) :
    AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // afterAlphas[index] is this view's target alpha, so index must be within afterAlphas.
        val alphaAnimator = ValueAnimator.ofFloat(0.0f, afterAlphas[index].toFloat())
        alphaAnimator.duration = 300L
        alphaAnimator.start()
        alphaAnimator.addUpdateListener { alpha ->
            textView?.text = Note.getNote(afterMidiNo - index).label()
            textView?.alpha = alpha.animatedValue as Float
        }
    }
}
