/*
 * When another animation ends, this fades one note label in over 300 ms, from transparent up to
 * its target alpha. It shows the note name for the MIDI number offset by the label's index.
 */
package jp.elvirex.android.music.bendingtrainer.ui.over

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.widget.TextView
import jp.elvirex.android.music.bendingtrainer.enum_.Note

class NoteNameFadeListener(
        private val index: Int,
        private val textView: TextView?,
        private val beforeAlphas: ArrayList<Number>,
        private val afterAlphas: ArrayList<Number>,
        private val afterMidiNo: Int
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // The index picks both the target alpha and the semitone offset. For example, afterMidiNo
        // 60 with index 2 shows the note for 62 and fades to afterAlphas[2].
        val animator1 = ValueAnimator.ofFloat(0f, afterAlphas[index].toFloat())
        animator1.duration = 300
        animator1.start()
        animator1.addUpdateListener { updateAnimation: ValueAnimator ->
            run {
                textView?.let { tv -> tv.text = Note.getNote(afterMidiNo + index).label() }
                textView?.alpha = updateAnimation.animatedValue as Float
            }
        }
    }
}
