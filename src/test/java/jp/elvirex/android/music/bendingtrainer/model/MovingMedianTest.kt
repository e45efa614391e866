/*
 * Checks MovingMedian against a plain model: an eleven-slot window that starts as zeros, drops its
 * oldest value on each reading and yields its sorted middle element.
 */
package jp.elvirex.android.music.bendingtrainer.model

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Random

class MovingMedianTest {
    @Test
    fun steadyPitchPassesOnceTheWindowIsFull() {
        val median = MovingMedian(11)
        val out = (1..11).map { median.median(72f) }
        // Five 72s leave six zeros in the window, so the middle of eleven is still 0; the sixth 72
        // makes it 72.
        assertEquals(0f, out[4])
        assertEquals(72f, out[5])
        assertEquals(72f, out.last())
    }

    @Test
    fun givesTheMedianOfTheLastValuesAndStartsAgainAfterReset() {
        val median = MovingMedian(11)
        val random = Random(7)
        repeat(2) {
            // The model is rebuilt as zeros on each pass, so the second pass only agrees if
            // resetTable() returns the median to that same starting state.
            val window = ArrayDeque(List(11) { 0f })
            repeat(60) {
                val value = random.nextFloat() * 100f
                window.removeFirst(); window.addLast(value)
                assertEquals(window.sorted()[5], median.median(value))
            }
            median.resetTable()
        }
    }
}
