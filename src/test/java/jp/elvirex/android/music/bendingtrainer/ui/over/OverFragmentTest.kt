/*
 * Drives the over-blow tab, opened before each test, and checks its six labels, ten blow and ten
 * draw marks, gauge image and dot. play() feeds level and pitch readings spaced as the engine
 * sends them, and touch() sends a pad event and lets animations settle. Expected label alphas and
 * gauge images are taken from Harmonica and Stimmung, so these tests follow those tables. Tests
 * leave the tab, save and rebuild the activity, and open the settings and metronome screens to
 * prove key, hole and mode are kept and the caller is named.
 */
package jp.elvirex.android.music.bendingtrainer.ui.over

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import jp.elvirex.android.music.bendingtrainer.ActivityMain
import jp.elvirex.android.music.bendingtrainer.ActivityMetronome
import jp.elvirex.android.music.bendingtrainer.ActivitySettingsBendingAuto
import jp.elvirex.android.music.bendingtrainer.ActivitySettingsBendingManual
import jp.elvirex.android.music.bendingtrainer.R
import jp.elvirex.android.music.bendingtrainer.dispatcher
import jp.elvirex.android.music.bendingtrainer.enum_.Stimmung
import jp.elvirex.android.music.bendingtrainer.enum_.TabPage
import jp.elvirex.android.music.bendingtrainer.model.Harmonica
import jp.elvirex.android.music.bendingtrainer.idle
import jp.elvirex.android.music.bendingtrainer.pd
import jp.elvirex.android.music.bendingtrainer.pdMessages
import jp.elvirex.android.music.bendingtrainer.preferences
import jp.elvirex.android.music.bendingtrainer.showTab
import jp.elvirex.android.music.bendingtrainer.startMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class OverFragmentTest {
    /**
     * The controller is kept so a test can save state and destroy the activity.
     */
    private lateinit var c: ActivityController<ActivityMain>
    private lateinit var a: ActivityMain
    /**
     * The target label and the five semitones above it.
     */
    private val notes = listOf(R.id.over_note_0, R.id.over_note_1, R.id.over_note_2, R.id.over_note_3, R.id.over_note_4, R.id.over_note_5)
    private val blows = listOf(R.id.over_blow_0, R.id.over_blow_1, R.id.over_blow_2, R.id.over_blow_3, R.id.over_blow_4,
        R.id.over_blow_5, R.id.over_blow_6, R.id.over_blow_7, R.id.over_blow_8, R.id.over_blow_9)
    private val draws = listOf(R.id.over_draw_0, R.id.over_draw_1, R.id.over_draw_2, R.id.over_draw_3, R.id.over_draw_4,
        R.id.over_draw_5, R.id.over_draw_6, R.id.over_draw_7, R.id.over_draw_8, R.id.over_draw_9)

    @Before
    fun setUp() {
        c = startMain()
        a = c.get()
        a.showTab(R.id.navigation_over)
    }

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun labels() = notes.map { v<TextView>(it).text.toString() }
    private fun alphas() = notes.map { v<View>(it).alpha }
    private fun gaugeImage() = shadowOf(v<ImageView>(R.id.over_gauge_image).drawable).createdFromResId
    /**
     * Lists marks drawn at full alpha, blows first then draws, by zero-based hole.
     */
    private fun marksShown() = blows.filter { v<View>(it).alpha == 1f }.map { "blow ${blows.indexOf(it)}" } +
        draws.filter { v<View>(it).alpha == 1f }.map { "draw ${draws.indexOf(it)}" }

    /** Hands Pd [n] level and pitch readings, one per 30 ms as the engine sends them, then lets animations end. */
    private fun play(pitch: Float, level: Float, n: Int = 24) {
        // A 30 ms gap after each pair, then 600 ms so the dot and labels finish moving.
        repeat(n) { a.pd("out_amps_bending", level); a.pd("out_pitchs_bending", pitch); idle(30) }
        idle(600)
    }

    private fun touch(action: Int, x: Float, y: Float) {
        v<View>(R.id.over_touch_pad).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // Each touch is followed by 600 ms so the dot's fade ends before the next check.
        idle(600)
    }

    private fun pick(name: String) {
        val sp = v<Spinner>(R.id.over_spinner_harmonica_name)
        sp.setSelection((0 until sp.count).first { sp.getItemAtPosition(it) == name })
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun keyAndHoleShowTargetAndAreStoredAndRestored() {
        assertEquals("C", v<Spinner>(R.id.over_spinner_harmonica_name).selectedItem)
        pick("D")
        assertEquals("D", labels()[0]) // hole 1 blow of D
        // Picking a key shows the hole 1 blow mark.
        assertEquals(listOf("blow 0"), marksShown())
        // Channel 6 is hole 7 draw, stored below as 6.
        v<View>(R.id.over_button_channel_6).performClick()
        idle(400)
        // hole 7 draw of D is 85: the target and five semitones above it
        assertEquals(listOf("C#/D♭", "D", "D#/E♭", "E", "F", "F#/G♭"), labels())
        assertEquals(Harmonica.alphaDrawingLabelsOver(6), alphas())
        assertEquals(Harmonica.overGaugeImage(Stimmung.getStimmung(0), 6), gaugeImage())
        assertEquals(listOf("draw 6"), marksShown())
        assertEquals(6, preferences().getInt("over harmonica key id", 0)) // D is the sixth row
        assertEquals(6, preferences().getInt("over hole no", 0))

        a.showTab(R.id.navigation_bending)
        a.showTab(R.id.navigation_over)
        idle(400)
        assertEquals("D", v<Spinner>(R.id.over_spinner_harmonica_name).selectedItem)
        // The target label survives leaving the tab and coming back.
        assertEquals("C#/D♭", labels()[0])
        assertEquals(listOf("draw 6"), marksShown())
    }

    @Test
    fun dotFollowsPitchAndLevel() {
        // Here a seventh of the gauge base's height is one semitone.
        val semitone = v<View>(R.id.over_gauge_base).height / 7f
        val dot = v<View>(R.id.over_dot)
        play(61f, 80f) // C hole 1 blow is 60: one semitone sharp, level half way from 60 to 100
        // A sharp pitch moves the dot up, so translationY is negative.
        assertEquals(-semitone, dot.translationY, 0.5f)
        assertEquals(0.5f, dot.alpha, 0.01f)
        // 90 is 30 semitones above 60, but the dot stops six semitones up.
        play(90f, 80f)
        assertEquals(-6 * semitone, dot.translationY, 0.5f)
        // 40 is 20 semitones below, but the dot stops one semitone down; level 0 hides it.
        play(40f, 0f)
        assertEquals(semitone, dot.translationY, 0.5f)
        assertEquals(0f, dot.alpha, 0f)
    }

    @Test
    fun autoModeFindsTheOverBlownHoleAndSilenceHidesIt() {
        v<View>(R.id.over_switch_mode).performClick()
        idle(400)
        assertFalse(preferences().getBoolean("over is manual mode", true))
        // Hole buttons are hidden in auto mode.
        assertEquals(0f, v<View>(R.id.over_button_channel_0).alpha, 0f)
        play(77f, 90f) // C hole 5 blow (76) over-blown one semitone
        // The target, E, and the five semitones above it.
        assertEquals(listOf("E", "F", "F#/G♭", "G", "G#/A♭", "A"), labels())
        assertEquals(Harmonica.alphaDrawingLabelsOver(4), alphas())
        assertEquals(Harmonica.overGaugeImage(Stimmung.getStimmung(0), 4), gaugeImage())
        assertEquals(listOf("blow 4"), marksShown())
        assertEquals(1f, v<View>(R.id.over_gauge_image).alpha, 0f)

        // Ten silent readings hide the labels, gauge and marks.
        play(77f, 0f, 10)
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f, 0f), alphas())
        assertEquals(0f, v<View>(R.id.over_gauge_image).alpha, 0f)
        assertEquals(emptyList<String>(), marksShown())

        a.showTab(R.id.navigation_bending)
        a.showTab(R.id.navigation_over)
        // The switch is still unchecked after the tab is shown again.
        assertFalse(a.findViewById<android.widget.Switch>(R.id.over_switch_mode).isChecked)
    }

    @Test
    fun touchPadPlaysToneInTheBandAndDragsTheGaugeOutside() {
        val semitone = v<View>(R.id.over_gauge_base).height / 7f
        // The pad y of the dot's line, from the gauge height and a fixed factor the layout uses.
        val dotGap = v<View>(R.id.over_gauge).height * 0.88125f
        val dot = v<View>(R.id.over_dot)
        // Two semitones above the dot's line on hole 1 blow sounds 60 + 2 = 62.
        touch(MotionEvent.ACTION_DOWN, 160f, dotGap - 2 * semitone)
        assertEquals(62f, pdMessages().last().substringAfter("tone_generator_frequency_on: ").toFloat(), 0.01f)
        assertEquals(-2 * semitone, dot.translationY, 0.5f)
        assertEquals(1f, dot.alpha, 0f)
        // Moving one semitone down changes the tone to 61.
        touch(MotionEvent.ACTION_MOVE, 160f, dotGap - semitone)
        assertEquals(61f, pdMessages().last().substringAfter("tone_generator_frequency_change: ").toFloat(), 0.01f)
        touch(MotionEvent.ACTION_UP, 160f, dotGap - semitone)
        assertEquals("tone_generator_off: bang", pdMessages().last())
        assertEquals(0f, dot.alpha, 0f)

        val gauge = v<View>(R.id.over_gauge)
        touch(MotionEvent.ACTION_DOWN, 10f, 100f)
        // Outside the band a 10 px drag moves the gauge 10 px.
        touch(MotionEvent.ACTION_MOVE, 10f, 110f)
        assertEquals(10f, gauge.translationY, 0f)
        touch(MotionEvent.ACTION_MOVE, 10f, 180f)
        assertEquals(gauge.height / 10f, gauge.translationY, 0.01f) // clamped
    }

    @Test
    fun recreatedActivityRestoresTheTabAndReadsGeometryAfterLayout() {
        pick("D")
        v<View>(R.id.over_button_channel_3).performClick()
        val saved = Bundle()
        // State is saved before teardown, as when the system recreates the screen.
        c.saveInstanceState(saved).pause().stop().destroy()
        a = Robolectric.buildActivity(ActivityMain::class.java).setup(saved).get() // resumed before its first layout
        idle(400)
        assertEquals("D", v<Spinner>(R.id.over_spinner_harmonica_name).selectedItem)
        assertEquals(listOf("blow 3"), marksShown()) // the restored switch must not replay hole 1's mark
        val semitone = v<View>(R.id.over_gauge_base).height / 7f
        touch(MotionEvent.ACTION_DOWN, 160f, v<View>(R.id.over_gauge).height * 0.88125f - 2 * semitone)
        assertEquals(76f, pdMessages().last().substringAfter("tone_generator_frequency_on: ").toFloat(), 0.01f) // hole 4 blow 74 + 2
    }

    @Test
    fun settingsAndMetronomeOpenTheirScreensForThisTab() {
        fun opens(button: Int, screen: Class<*>) {
            v<View>(button).performClick()
            val intent = shadowOf(a).nextStartedActivity
            assertEquals(screen.name, intent.component?.className)
            assertEquals(TabPage.OVER_BENDING_TRAINER, intent.getSerializableExtra("ActivityCallFrom"))
            // setup() then builds each started screen from its intent, so the screen must accept
            // it.
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(screen as Class<android.app.Activity>, intent).setup()
        }
        opens(R.id.over_button_settings, ActivitySettingsBendingManual::class.java)
        opens(R.id.over_button_metronome, ActivityMetronome::class.java)
        // After switching to auto mode, settings opens the auto screen.
        v<View>(R.id.over_switch_mode).performClick()
        opens(R.id.over_button_settings, ActivitySettingsBendingAuto::class.java)
    }

    @Test
    fun metronomeLedsFlash() {
        ShadowChoreographer.setPaused(true) // frames follow the clock, so the fade can be watched
        for ((symbol, led) in listOf("metronome_led_beat" to R.id.over_metronome_led_beat, "metronome_led_accent" to R.id.over_metronome_led_accent)) {
            // Each LED starts dark and fades back to dark within 320 ms of its bang.
            assertEquals(0f, v<View>(led).alpha, 0f)
            a.dispatcher.receiveBang(symbol)
            idle(20)
            assertTrue(v<View>(led).alpha > 0.8f)
            idle(300)
            assertEquals(0f, v<View>(led).alpha, 0f)
        }
    }
}
