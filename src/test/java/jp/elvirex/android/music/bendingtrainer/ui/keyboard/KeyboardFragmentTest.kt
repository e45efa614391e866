/*
 * Drives the keyboard tab, which draws harmonica tiles turned a quarter, through its spinners,
 * volume slider and touch pad. tile() turns a hole and row into a pad point; played() touches
 * there and returns the one frequency then sent to Pd. Each test starts from openTab(), and
 * comeBack() leaves and reenters the tab so spinner choices, temperament, reference pitch and
 * volume must be restored. Pitch readings from pd() move two indicators, faded by level and hidden
 * by a touch.
 */
package jp.elvirex.android.music.bendingtrainer.ui.keyboard

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import jp.elvirex.android.music.bendingtrainer.ActivityMain
import jp.elvirex.android.music.bendingtrainer.R
import jp.elvirex.android.music.bendingtrainer.pd
import jp.elvirex.android.music.bendingtrainer.pdMessages
import jp.elvirex.android.music.bendingtrainer.preferences
import jp.elvirex.android.music.bendingtrainer.showTab
import jp.elvirex.android.music.bendingtrainer.startMain
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KeyboardFragmentTest {
    /**
     * Set before each test by openTab(); every helper reads views through it.
     */
    private lateinit var a: ActivityMain

    @Before
    fun openTab() {
        a = startMain().get()
        a.showTab(R.id.navigation_keyboard)
    }

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    /**
     * A getter, so each use looks the pad up again and finds the view now in the activity, also
     * after comeBack().
     */
    private val pad get() = v<View>(R.id.keyboard_touch_pad)

    private fun pick(id: Int, position: Int) {
        v<Spinner>(id).setSelection(position)
        // Runs the posted selection callback so the fragment sees the choice at once.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Leaving and reentering the tab; checks after it show what the fragment restores.
     */
    private fun comeBack() {
        a.showTab(R.id.navigation_bending)
        a.showTab(R.id.navigation_keyboard)
    }

    /** Pad point of the centre of level-0 tile [hole]: the keyboard is drawn turned a quarter. */
    private fun tile(hole: Int, blow: Boolean): Pair<Float, Float> {
        val w = pad.width.toFloat()
        val side = pad.height / 10f
        val row = (w - w * 0.09677419f) / 7f
        // Blow tiles sit half a row past two tenths of the pad height along the keyboard; draw
        // tiles sit a further tenth plus the fixed band further on.
        val y = if (blow) side * 2 + row / 2 else side * 3 + w * 0.09677419f + row / 2
        // Turning a quarter: distance along the keyboard becomes w − y on the pad's x, and the
        // hole gives y, so hole 3 lands at 3.5 tenths of the pad height.
        return Pair(w - y, side * (hole + 0.5f))
    }

    private fun touch(action: Int, at: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.first, at.second, 0))
    }

    /** The Pd messages sent since the last call. */
    private fun sent(): List<String> = pdMessages().also { ShadowLog.clear() }

    /**
     * Clears the log first so single() finds the one on or change message this touch sent; it
     * throws if there is none or more than one.
     */
    private fun played(action: Int, at: Pair<Float, Float>): Float {
        ShadowLog.clear()
        touch(action, at)
        return sent().single { it.startsWith("keyboard_0_frequency") }.substringAfter(": ").toFloat()
    }

    private fun image(id: Int) = shadowOf(v<ImageView>(id).drawable).createdFromResId

    @Test
    fun keySpinnerListsFullThenHalfValvedAndRestoresTheKeyPicked() {
        val key = v<Spinner>(R.id.keyboard_key)
        // 44 entries: full-valved keys first, then the half-valved ones.
        assertEquals(44, key.count)
        assertEquals(7, key.selectedItemPosition) // C, the default key id 8, full
        // The dropdown row names the half-valved C in full, while the closed spinner shows only
        // "C".
        assertEquals("C (Half-valved)", (key.adapter.getDropDownView(29, null, key) as TextView).text)
        pick(R.id.keyboard_key, 29)
        assertEquals("C", (key.selectedView as TextView).text)
        assertEquals(R.drawable.hv_keyboard_base, image(R.id.keyboard_base))
        assertEquals(R.drawable.hv_keyboard_c, image(R.id.keyboard_notes))
        comeBack()
        assertEquals(29, v<Spinner>(R.id.keyboard_key).selectedItemPosition)
        pick(R.id.keyboard_key, 5) // D, full
        comeBack()
        assertEquals(5, v<Spinner>(R.id.keyboard_key).selectedItemPosition)
        assertEquals(R.drawable.keyboard_base, image(R.id.keyboard_base))
        assertEquals(R.drawable.keyboard_d, image(R.id.keyboard_notes))
        // The tab fragment is the single child of the navigation host.
        val tab = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.single()
        tab.parentFragmentManager.beginTransaction().detach(tab).commitNow()
        tab.parentFragmentManager.beginTransaction().attach(tab).commitNow() // a new view on the same tab
        // A new view on the same fragment still lists 44 keys.
        assertEquals(44, v<Spinner>(R.id.keyboard_key).count)
    }

    @Test
    fun temperamentAndReferencePitchChangeTheNotesAndAreRemembered() {
        assertEquals(64f, played(MotionEvent.ACTION_DOWN, tile(1, blow = true)), 1e-4f)
        touch(MotionEvent.ACTION_UP, tile(1, blow = true))
        pick(R.id.keyboard_stimmung, 2) // Marine Band: E 0.12 lower
        pick(R.id.keyboard_reference_pitch, 4) // A442
        comeBack()
        assertEquals(2, v<Spinner>(R.id.keyboard_stimmung).selectedItemPosition)
        assertEquals(4, v<Spinner>(R.id.keyboard_reference_pitch).selectedItemPosition)
        // 64 − 0.12 for the temperament plus 12·log2(442/440) ≈ 0.0785 for A442 gives 63.9585.
        assertEquals(63.9585f, played(MotionEvent.ACTION_DOWN, tile(1, blow = true)), 1e-4f)
    }

    @Test
    fun touchPlaysTheTileSlidingChangesOrStopsReleaseStopsDotFollows() {
        pick(R.id.keyboard_reference_pitch, 4) // A442
        // 72 + 0.0785 with A442 and equal temperament.
        assertEquals(72.0785f, played(MotionEvent.ACTION_DOWN, tile(3, blow = true)), 1e-4f)
        val dot = v<View>(R.id.keyboard_touch_dot)
        // The dot is centred on the touch: translation is the point minus half the dot's width on
        // each axis.
        assertEquals(tile(3, blow = true).first - dot.width / 2f, dot.translationX, 0.01f)
        assertEquals(tile(3, blow = true).second - dot.width / 2f, dot.translationY, 0.01f)
        // Sliding to another tile sends one change message, 74.0785, without stopping the tone.
        touch(MotionEvent.ACTION_MOVE, tile(3, blow = false))
        val change = sent().single()
        assertEquals("keyboard_0_frequency_change", change.substringBefore(":"))
        assertEquals(74.0785f, change.substringAfter(": ").toFloat(), 1e-4f)
        // Sliding into the label band stops the tone and sends only the off bang.
        touch(MotionEvent.ACTION_MOVE, Pair(pad.width * 0.952f - pad.height * 0.3f, 1f)) // label band
        assertEquals(listOf("keyboard_0_off: bang"), sent())
        // Sliding back onto a tile plays again.
        assertEquals(74.0785f, played(MotionEvent.ACTION_MOVE, tile(3, blow = false)), 1e-4f)
        touch(MotionEvent.ACTION_UP, tile(3, blow = false))
        assertEquals(listOf("keyboard_0_off: bang"), sent())
    }

    @Test
    fun volumeIsSentWhenADragEndsAndRemembered() {
        val bar = v<SeekBar>(R.id.keyboard_slider_volume)
        // The volume starts at 30.
        assertEquals(30, bar.progress)
        val t = SystemClock.uptimeMillis()
        val y = bar.height / 2f
        ShadowLog.clear()
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.width / 2f, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.width - 1f, y, 0))
        // Nothing is sent while the drag goes on.
        assertEquals(emptyList<String>(), sent())
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.width - 1f, y, 0))
        // Only release sends the volume, as progress / 100, and stores the progress.
        assertEquals(listOf("keyboard_volume: 1.0"), sent())
        assertEquals(100, preferences().getInt("keyboard volume", 0))
        comeBack()
        assertEquals(100, v<SeekBar>(R.id.keyboard_slider_volume).progress)
    }

    @Test
    fun playedPitchMovesTheIndicatorsFadingWithTheLevelAndTouchHidesThem() {
        val one = v<View>(R.id.keyboard_pitch_indicator1)
        val two = v<View>(R.id.keyboard_pitch_indicator2)
        repeat(20) { // G: blow 2 and draw 1 on C
            a.pd("out_pitchs_bending", 67f)
            a.pd("out_amps_bending", 80f)
        }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        // Level 80 shows both indicators at half strength.
        assertEquals(0.5f, one.alpha, 0.01f)
        assertEquals(0.5f, two.alpha, 0.01f)
        // the centre of each indicator lies on a tile playing G
        for (ind in listOf(one, two)) {
            val centre = Pair(ind.translationX + ind.width / 2f, ind.translationY + ind.height / 2f)
            // Each indicator's centre touched plays G, and the touch hides both indicators.
            assertEquals(67f, played(MotionEvent.ACTION_DOWN, centre), 1e-4f)
            assertEquals(0f, one.alpha, 0f)
            assertEquals(0f, two.alpha, 0f)
            touch(MotionEvent.ACTION_UP, centre)
        }
        repeat(20) { // C: blow 3 only
            a.pd("out_pitchs_bending", 72f)
            a.pd("out_amps_bending", 100f)
        }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        // With level 100 only one indicator shows, fully, on hole 3 blow.
        assertEquals(1f, one.alpha, 0.01f)
        assertEquals(0f, two.alpha, 0f)
        assertEquals(tile(3, blow = true).second - one.height / 2f, one.translationY, 1f)
    }
}
