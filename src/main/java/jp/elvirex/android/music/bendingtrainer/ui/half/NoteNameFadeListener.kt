/*
 * Once the first animation ends, this fades one text view from 0 up to its target alpha while
 * showing the new note name.
 */
package jp.elvirex.android.music.bendingtrainer.ui.half

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.widget.TextView

import jp.elvirex.android.music.bendingtrainer.enum_.Note

class NoteNameFadeListener(
    private val index: Int,
    private val textView: TextView?,
    private val beforeAlphas: List<Float?>,
    private val afterAlphas: List<Float?>,
    private val afterMidiNo: Int
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // 後ろからアルファを 0->afterAlphas[index]
        val animator = ValueAnimator.ofFloat(0f, afterAlphas[index]!!)
        animator.duration = 300
        animator.start()
        animator.addUpdateListener { valueAnimator ->
            textView?.text = Note.getNote(afterMidiNo - index).label()

            textView?.alpha = valueAnimator.animatedValue as Float
        }
    }
}
