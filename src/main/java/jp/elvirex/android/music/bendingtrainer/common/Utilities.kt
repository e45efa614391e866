package jp.elvirex.android.music.bendingtrainer.common

import kotlin.math.log2
import kotlin.math.pow

object Utilities {
    /**
     * The offset in semitones of the reference pitch from A440: 12 × log2(440 / referencePitch),
     * 0 at 440. The same formula the fragments compute for themselves.
     */
    fun calcReferencePitchOffset(referencePitch: Int): Double =
        log2((440.0 / referencePitch).pow(12.0))
}
