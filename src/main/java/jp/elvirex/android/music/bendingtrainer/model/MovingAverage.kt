/*
 * Keeps a constant-time running mean of the last arraySize values in a ring buffer. The zeroed
 * table pulls early results toward zero until resetTable seeds it.
 */
package jp.elvirex.android.music.bendingtrainer.model

class MovingAverage(val arraySize: Int) {

    private val array: Array<Float> = Array(arraySize) { 0.0f } // 直近の値のテーブル

    private var idx: Int = 0 // 次に値の入れる場所を示すカウンタ

    private var averageValue: Float = 0.0f // これまでの平均値

    fun average(newValue: Float): Float {
        val rem = array[idx]
        // With size 4 and mean 2, replacing a 2 with a 6 gives 2 - 0.5 + 1.5 = 3.
        averageValue = (averageValue - rem / arraySize) + newValue / arraySize
        array[idx] = newValue
        idx += 1
        if (idx >= arraySize) {
            idx = 0
        }
        return averageValue
    }

    fun resetTable(value: Float) {
        idx = 0
        averageValue = value
        for (i in 0 until array.size) {
            array[i] = value
        }
    }
}
