/*
 * Pairs a mutable hole number with a breath; NO_HOLE_NO (-1) marks none.
 */
package jp.elvirex.android.music.bendingtrainer.model

import jp.elvirex.android.music.bendingtrainer.enum_.Breath

data class Channel(var holeNo: Int, var breath: Breath) {
    companion object {
        val NO_HOLE_NO: Int = -1 // 使用しないホールNO
    }
}
