/*
 * Drives the half-valved tab of the main screen under Robolectric, entered through half(), and
 * checks labels, gauge image, hole marks and the dot against key, hole, readings and touches.
 * Readings reach the fragment through pd(), and results are read back from views, preferences and
 * the logged Pd messages. Tests wait with idle() for fades to end and return to the tab or
 * recreate the activity to prove key, hole and mode are restored. Fades are watched midway by
 * pausing the Choreographer so frames follow the clock.
 */
package jp.elvirex.android.music.bendingtrainer.ui.half

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import jp.elvirex.android.music.bendingtrainer.ActivityMain
import jp.elvirex.android.music.bendingtrainer.ActivityMetronome
import jp.elvirex.android.music.bendingtrainer.ActivitySettingsBendingAuto
import jp.elvirex.android.music.bendingtrainer.ActivitySettingsBendingManual
import jp.elvirex.android.music.bendingtrainer.R
import jp.elvirex.android.music.bendingtrainer.dispatcher
import jp.elvirex.android.music.bendingtrainer.enum_.TabPage
import jp.elvirex.android.music.bendingtrainer.idle
import jp.elvirex.android.music.bendingtrainer.pd
import jp.elvirex.android.music.bendingtrainer.pdMessages
import jp.elvirex.android.music.bendingtrainer.touch
import jp.elvirex.android.music.bendingtrainer.preferences
import jp.elvirex.android.music.bendingtrainer.showTab
import jp.elvirex.android.music.bendingtrainer.startMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HalfFragmentTest {
    private val notes = listOf(R.id.half_note_0, R.id.half_note_1, R.id.half_note_2, R.id.half_note_3)

    /**
     * Each call starts a fresh main activity and switches it to this tab.
     */
    private fun half(): ActivityMain = startMain().get().apply { showTab(R.id.navigation_half) }
    private fun ActivityMain.v(id: Int): View = findViewById(id)
    private fun ActivityMain.key() = findViewById<Spinner>(R.id.half_harmonica_name).selectedItem
    private fun ActivityMain.labels() = notes.map { findViewById<TextView>(it).text.toString() }
    private fun ActivityMain.labelAlphas() = notes.map { v(it).alpha }
    private fun ActivityMain.gaugeRes() = shadowOf(findViewById<ImageView>(R.id.half_gauge_image).drawable).createdFromResId
    /**
     * Unlike the float version in the other tab tests, this returns the raw text, so "bang" can be
     * compared too.
     */
    private fun sent(symbol: String) = pdMessages().last { it.startsWith("$symbol: ") }.substringAfter(": ")

    @Test
    fun pickKeyAndHoleShowsTargetAndBelowAndIsRestored() {
        val controller = startMain()
        var a = controller.get().apply { showTab(R.id.navigation_half) }
        assertEquals("C", a.key())
        val spinner = a.findViewById<Spinner>(R.id.half_harmonica_name)
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == "D" })
        ShadowLooper.idleMainLooper()
        // Channel buttons are zero-based: channel 8 is hole 9, stored below as 8.
        a.v(R.id.half_button_channel_8).performClick()
        idle(400)
        fun shows() {
            assertEquals("D", a.key())
            // D harmonica, hole 9 draw: G (91) and the semitones below it; only the target is shown
            assertEquals(listOf("G", "F#/G♭", "F", "E"), a.labels())
            // Only the target label is visible for this hole; the three below stay hidden.
            assertEquals(listOf(1f, 0f, 0f, 0f), a.labelAlphas())
            assertEquals(R.drawable.half_valved_equal_temperament_2, a.gaugeRes())
            assertEquals(1f, a.v(R.id.half_draw_8).alpha, 0f)
            assertEquals(0f, a.v(R.id.half_blow_0).alpha, 0f)
        }
        shows()
        // D is stored as key id 6, not as its position in the spinner.
        assertEquals(6, preferences().getInt("half harmonica key id", -1))
        assertEquals(8, preferences().getInt("half hole no", -1))
        // Showing the tab again builds a new view, laid out before onResume under the tab animation
        a.showTab(R.id.navigation_bending)
        a.showTab(R.id.navigation_half)
        shows()
        // and a recreated screen (its views restore their own state before onResume)
        a = controller.recreate().get()
        // Gives the recreated tab time to lay out and finish its fades before checking.
        idle(400)
        shows()
    }

    @Test
    fun unknownStoredKeyFallsBackToC() {
        // commit() writes at once, so the value is in place before half() starts the activity.
        preferences().edit().putInt("half harmonica key id", 99).commit()
        // An unknown key id falls back to C instead of failing.
        assertEquals("C", half().key())
    }

    @Test
    fun dotFollowsPitchAndLevel() {
        val a = half()
        repeat(8) { a.pd("out_amps_bending", 100f) }
        // C harmonica, hole 1 blow: target C (60); 59 is one semitone below
        repeat(20) { a.pd("out_pitchs_bending", 59f) }
        idle(600)
        // A fifth of the gauge base's height is one semitone; 60 − 59 = 1 moves the dot down by
        // that much.
        assertEquals(a.v(R.id.half_gauge_base).height / 5f, a.v(R.id.half_dot).translationY, 0.5f)
        assertEquals(1f, a.v(R.id.half_dot).alpha, 0.01f)
        // level 80 is half way between silent (60) and full (100)
        repeat(8) { a.pd("out_amps_bending", 80f) }
        idle(600)
        assertEquals(0.5f, a.v(R.id.half_dot).alpha, 0.01f)
    }

    @Test
    fun autoModeFindsHalfValvedHoleAndSilenceHidesIt() {
        val a = half()
        a.findViewById<Switch>(R.id.half_switch_mode).performClick()
        idle(400)
        // The click turns manual mode off and stores that at once.
        assertFalse(preferences().getBoolean("half is manual mode", true))
        // Hole buttons are disabled in auto mode.
        assertFalse(a.v(R.id.half_button_channel_0).isEnabled)
        // 66 lies in hole 3's half-valved window (64.2 up to 67.5) on the C harmonica
        repeat(20) { a.pd("out_amps_bending", 100f); a.pd("out_pitchs_bending", 66f) }
        idle(1000)
        assertEquals(listOf("G", "F#/G♭", "F", "E"), a.labels())
        assertEquals(listOf(1f, 0f, 0f, 0f), a.labelAlphas())
        assertEquals(R.drawable.half_valved_equal_temperament_2, a.gaugeRes())
        // Auto mode marks hole 3 blow, index 2, and no other.
        assertEquals(1f, a.v(R.id.half_blow_2).alpha, 0f)
        assertEquals(0f, a.v(R.id.half_blow_0).alpha, 0f)
        // Eight silent pairs hide the labels, gauge and hole mark again.
        repeat(8) { a.pd("out_amps_bending", 0f); a.pd("out_pitchs_bending", 66f) }
        idle(400)
        assertEquals(listOf(0f, 0f, 0f, 0f), a.labelAlphas())
        assertEquals(0f, a.v(R.id.half_gauge_image).alpha, 0f)
        assertEquals(0f, a.v(R.id.half_blow_2).alpha, 0f)
        // the mode survives the tab being shown again
        a.showTab(R.id.navigation_bending)
        a.showTab(R.id.navigation_half)
        assertFalse(a.findViewById<Switch>(R.id.half_switch_mode).isChecked)
    }

    @Test
    fun touchPadPlaysToneAndShowsDotAndDragNudgesGauge() {
        val a = half()
        val pad = a.v(R.id.half_touch_pad)
        val semitone = a.v(R.id.half_gauge_base).height / 5f
        // The pad y of the dot's line, from the gauge height and a fixed factor the layout uses.
        val dotGap = a.v(R.id.half_gauge).height / 5f * 1.17f
        // one semitone below the dot's line: C harmonica hole 1 target 60 gives 59
        touch(pad, MotionEvent.ACTION_DOWN, pad.width / 2f, dotGap + semitone)
        idle(600)
        assertEquals(59f, sent("tone_generator_frequency_on").toFloat(), 0.001f)
        assertEquals(semitone, a.v(R.id.half_dot).translationY, 0.5f)
        assertEquals(1f, a.v(R.id.half_dot).alpha, 0f)
        // Release sends a bang to the off symbol and fades the dot out.
        touch(pad, MotionEvent.ACTION_UP, pad.width / 2f, dotGap + semitone)
        idle(600)
        assertEquals("bang", sent("tone_generator_off"))
        assertEquals(0f, a.v(R.id.half_dot).alpha, 0f)
        // outside the middle band a drag moves the gauge by the finger's travel, at most a tenth of its height
        touch(pad, MotionEvent.ACTION_DOWN, 10f, 100f)
        touch(pad, MotionEvent.ACTION_MOVE, 10f, 105f)
        // A 5 px drag moves the gauge exactly 5 px.
        assertEquals(5f, a.v(R.id.half_gauge).translationY, 0.01f)
        touch(pad, MotionEvent.ACTION_MOVE, 10f, 300f)
        // A 200 px drag stops at half a semitone.
        assertEquals(semitone / 2f, a.v(R.id.half_gauge).translationY, 0.01f)
    }

    @Test
    fun settingsAndMetronomeOpenWithHalfValvedCaller() {
        val a = half()
        // Checks the started screen and the caller tab; the intent is not returned, since nothing
        // here builds the screen.
        fun opens(button: Int, activity: Class<*>) {
            a.v(button).performClick()
            val intent = shadowOf(a).nextStartedActivity
            assertEquals(activity.name, intent.component?.className)
            assertEquals(TabPage.HALF_VALVED_BENDING_TRAINER, intent.getSerializableExtra("ActivityCallFrom"))
        }
        // In manual mode settings opens the manual screen; after the switch it opens the auto one.
        opens(R.id.half_button_settings, ActivitySettingsBendingManual::class.java)
        opens(R.id.half_button_metronome, ActivityMetronome::class.java)
        a.v(R.id.half_switch_mode).performClick()
        opens(R.id.half_button_settings, ActivitySettingsBendingAuto::class.java)
    }

    @Test
    fun metronomeLedsFlash() {
        val a = half()
        ShadowChoreographer.setPaused(true) // frames follow the clock, so the fade can be seen midway
        for ((symbol, led) in listOf("metronome_led_beat" to R.id.half_metronome_led_beat,
                                     "metronome_led_accent" to R.id.half_metronome_led_accent)) {
            a.dispatcher.receiveBang(symbol)
            // 80 ms into the flash the LED is between half and nearly full brightness.
            repeat(4) { idle(20) }
            assertTrue(symbol, a.v(led).alpha in 0.5f..0.99f)
            // After 400 ms more the flash is over.
            idle(400)
            assertEquals(0f, a.v(led).alpha, 0f)
        }
    }
}
