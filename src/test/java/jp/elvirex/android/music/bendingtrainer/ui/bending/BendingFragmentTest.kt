/*
 * Drives the bending tab of the main screen under Robolectric and checks what it shows and sends.
 * Pitch and level readings go in through pd(), touches through the touch pad, and results are read
 * back from view alphas, translations, label texts, drawable resources, preferences and logged Pd
 * messages. Tests wait with idle() so fades can end before a check, and pause the Choreographer
 * when a fade must be seen midway. Some tests leave the tab or restart the activity to prove the
 * key, hole, mode and gauge offset come back.
 */
package jp.elvirex.android.music.bendingtrainer.ui.bending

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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BendingFragmentTest {
    /**
     * The four note labels from the target line downward; index 0 is the target, as the label
     * assertions read them.
     */
    private val notes = listOf(R.id.bending_note_0, R.id.bending_note_1, R.id.bending_note_2, R.id.bending_note_3)

    private fun ActivityMain.v(id: Int): View = findViewById(id)
    private fun ActivityMain.labels() = notes.map { findViewById<TextView>(it).text.toString() }
    private fun ActivityMain.labelAlphas() = notes.map { v(it).alpha }
    private fun ActivityMain.gaugeRes() = shadowOf(findViewById<ImageView>(R.id.bending_gauge_image).drawable).createdFromResId
    /**
     * A fifth of the gauge base's height is taken as one semitone, the step every dot, touch and
     * gauge check here is measured in.
     */
    private fun ActivityMain.semitone() = v(R.id.bending_gauge_base).height / 5f
    /** y of note label [i]'s line, in the touch pad's coordinates. */
    private fun ActivityMain.line(i: Int) = v(notes[i]).let { it.top + it.height / 2f }
    /**
     * Dot centre including its translation, minus the pad's top, so it can be compared with line()
     * in the pad's coordinates.
     */
    private fun ActivityMain.dotY() = v(R.id.bending_dot).let { it.top + it.height / 2f + it.translationY } - v(R.id.bending_touch_pad).top
    /**
     * Value of the latest message logged for that Pd symbol, parsed as a float; last() throws if
     * no such message was sent.
     */
    private fun sent(symbol: String) = pdMessages().last { it.startsWith("$symbol: ") }.substringAfter(": ").toFloat()

    @Test
    fun pickKeyAndHoleShowsTargetAndBelowAndIsRestored() {
        val controller = startMain()
        val spinner = controller.get().findViewById<Spinner>(R.id.bending_harmonica_name)
        // Picks the key by its shown name rather than by a fixed position.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == "D" })
        // Lets the posted selection callback run, so the fragment reacts to the new key before the
        // hole is picked.
        ShadowLooper.idleMainLooper()
        // Channel buttons are zero-based: channel 1 is hole 2, stored below as hole no 1.
        controller.get().v(R.id.bending_button_channel_1).performClick()
        idle(400)
        // Takes the activity as a parameter because the last check runs on a freshly started one.
        fun shows(a: ActivityMain) {
            assertEquals("D", a.findViewById<Spinner>(R.id.bending_harmonica_name).selectedItem)
            // D harmonica, hole 2 draw: A (69) and the three semitones below it, the last one hidden
            assertEquals(listOf("A", "G#/A♭", "G", "F#/G♭"), a.labels())
            assertEquals(listOf(1f, 1f, 1f, 0f), a.labelAlphas())
            assertEquals(R.drawable.gauge_equal_temperament_1, a.gaugeRes())
            assertEquals(1f, a.v(R.id.bending_draw_1).alpha, 0f)
            assertEquals(0f, a.v(R.id.bending_draw_0).alpha, 0f)
        }
        shows(controller.get())
        assertEquals(1, preferences().getInt("bending hole no", -1))
        controller.get().showTab(R.id.navigation_over)
        controller.get().showTab(R.id.navigation_bending)
        idle(400)
        shows(controller.get())
        // After a full teardown the state shown by the next activity cannot come from the old
        // views.
        controller.pause().stop().destroy()
        shows(startMain().get())
    }

    @Test
    fun dotFollowsPitchAndLevel() {
        val a = startMain().get()
        // Level readings of 100 make the dot fully visible, as asserted below.
        repeat(8) { a.pd("out_amps_bending", 100f) }
        // C harmonica, hole 1 draw: target D (62); 61 is one semitone below, on the C#/D♭ line
        repeat(20) { a.pd("out_pitchs_bending", 61f) }
        idle(600)
        // A pitch below the target moves the dot down, so translationY is positive: 62 − 61 = one
        // semitone.
        assertEquals(a.semitone(), a.v(R.id.bending_dot).translationY, 0.5f)
        assertEquals(a.line(1), a.dotY(), 1f)
        assertEquals(1f, a.v(R.id.bending_dot).alpha, 0.01f)
        // Level 60 fades the dot out completely.
        repeat(8) { a.pd("out_amps_bending", 60f) }
        idle(600)
        assertEquals(0f, a.v(R.id.bending_dot).alpha, 0.01f)
    }

    @Test
    fun autoModeFindsTheHoleBeingBentAndSilenceHidesIt() {
        val a = startMain().get()
        // One click puts the tab in auto mode; no hole mark is shown until a bend is heard.
        a.v(R.id.bending_switch_mode).performClick()
        idle(400)
        assertEquals(0f, a.v(R.id.bending_draw_0).alpha, 0f)
        repeat(8) { a.pd("out_amps_bending", 100f) }
        // C harmonica: 70 bends hole 3 draw (B, 71) down a semitone
        repeat(20) { a.pd("out_pitchs_bending", 70f) }
        idle(1000)
        // The target label of hole 3 draw reads "B(H)", and all four labels show here, unlike hole
        // 2 where the last is hidden.
        assertEquals(listOf("B(H)", "A#/B♭", "A", "G#/A♭"), a.labels())
        assertEquals(listOf(1f, 1f, 1f, 1f), a.labelAlphas())
        assertEquals(R.drawable.gauge_equal_temperament_2, a.gaugeRes())
        assertEquals(1f, a.v(R.id.bending_draw_2).alpha, 0f)
        // Silent levels, then one more pitch reading, are what hide the labels, gauge and hole
        // mark.
        repeat(8) { a.pd("out_amps_bending", 0f) }
        a.pd("out_pitchs_bending", 70f)
        idle(500)
        assertEquals(listOf(0f, 0f, 0f, 0f), a.labelAlphas())
        assertEquals(0f, a.v(R.id.bending_gauge_image).alpha, 0f)
        assertEquals(0f, a.v(R.id.bending_draw_2).alpha, 0f)
        // Coming back to the tab keeps the switch unchecked as the click left it.
        a.showTab(R.id.navigation_over)
        a.showTab(R.id.navigation_bending)
        assertFalse(a.findViewById<Switch>(R.id.bending_switch_mode).isChecked)
    }

    @Test
    fun touchPadPlaysToneUnderFingerAndDragNudgesGauge() {
        val controller = startMain()
        var a = controller.get()
        val pad = a.v(R.id.bending_touch_pad)
        val x = pad.width / 2f
        // C harmonica, hole 1 draw: the target line is D (62)
        touch(pad, MotionEvent.ACTION_DOWN, x, a.line(0) + 2 * a.semitone())
        assertEquals(60f, sent("tone_generator_frequency_on"), 0.05f)
        // Dragging up one semitone changes the playing tone instead of starting another: 62 − 1 =
        // 61.
        touch(pad, MotionEvent.ACTION_MOVE, x, a.line(0) + a.semitone())
        assertEquals(61f, sent("tone_generator_frequency_change"), 0.05f)
        idle(600)
        assertEquals(a.line(1), a.dotY(), 1f)
        assertEquals(1f, a.v(R.id.bending_dot).alpha, 0.01f)
        // Release stops the tone; the dot then fades out.
        touch(pad, MotionEvent.ACTION_UP, x, a.line(1))
        assertEquals("tone_generator_off: bang", pdMessages().last())
        idle(600)
        assertEquals(0f, a.v(R.id.bending_dot).alpha, 0.01f)

        // outside the band: a drag nudges the gauge, at most half a semitone
        touch(pad, MotionEvent.ACTION_DOWN, 10f, 50f)
        touch(pad, MotionEvent.ACTION_MOVE, 10f, 50f + a.semitone())
        touch(pad, MotionEvent.ACTION_UP, 10f, 50f + a.semitone())
        assertEquals(a.semitone() / 2, a.v(R.id.bending_gauge).translationY, 0.01f)
        // The last tone-generator message is still the earlier off, so this drag sent no tone.
        assertEquals("tone_generator_off: bang", pdMessages().last { it.startsWith("tone_generator") })
        controller.pause().stop().destroy()
        // The gauge offset is still applied after a restart.
        a = startMain().get()
        assertEquals(a.semitone() / 2, a.v(R.id.bending_gauge).translationY, 0.01f)
    }

    @Test
    fun dotFadesInFromHiddenAfterSilence() {
        val a = startMain().get()
        repeat(8) { a.pd("out_amps_bending", 0f) }
        idle(600)
        val pad = a.v(R.id.bending_touch_pad)
        ShadowChoreographer.setPaused(true) // frames come as the clock moves, so a fade can be seen halfway
        touch(pad, MotionEvent.ACTION_DOWN, pad.width / 2f, pad.height / 2f)
        // Twenty steps of 15 ms reach 300 ms into the fade.
        repeat(20) { idle(15) }
        // about halfway through the 500 ms fade from hidden (0), not from below 0
        assertTrue(a.v(R.id.bending_dot).alpha > 0.3f)
    }

    @Test
    fun settingsAndMetronomeOpenForThisTabAndWhatTheyStoreShows() {
        val controller = startMain()
        val a = controller.get()
        // Clicks the button, checks the started screen and that the intent names this tab as
        // caller, and returns that intent.
        fun opens(button: Int, screen: Class<*>) = shadowOf(a).run {
            a.v(button).performClick()
            nextStartedActivity.also {
                assertEquals(screen.name, it.component!!.className)
                assertEquals(TabPage.BENDING_TRAINER, it.getSerializableExtra("ActivityCallFrom"))
            }
        }
        opens(R.id.bending_button_metronome, ActivityMetronome::class.java)
        // In manual mode the settings button opens the manual settings screen.
        var intent = opens(R.id.bending_button_settings, ActivitySettingsBendingManual::class.java)
        // The tab stays paused while the settings screen runs and is resumed after it closes.
        controller.pause()
        // Builds the settings screen from the captured intent, picks just intonation and closes
        // it.
        Robolectric.buildActivity(ActivitySettingsBendingManual::class.java, intent).setup().get().run {
            findViewById<View>(R.id.bending_settings_manual_just_intonation).performClick()
            findViewById<View>(R.id.bending_settings_manual_close).performClick()
        }
        controller.resume()
        val label = a.findViewById<TextView>(R.id.bending_stimmung)
        assertEquals(a.getString(R.string.stummung_display_name_just_intonation_major), label.text)

        // In auto mode the same button opens the auto settings screen instead.
        a.v(R.id.bending_switch_mode).performClick()
        intent = opens(R.id.bending_button_settings, ActivitySettingsBendingAuto::class.java)
        controller.pause()
        Robolectric.buildActivity(ActivitySettingsBendingAuto::class.java, intent).setup().get()
            .findViewById<View>(R.id.bending_settings_auto_reference_pitch_442).performClick()
        controller.resume()
        // The reference pitch picked there is shown at the end of the label.
        assertTrue(label.text.endsWith("/A442"))
    }

    @Test
    fun metronomeBangsFlashTheirLeds() {
        val a = startMain().get()
        val beat = a.v(R.id.bending_metronome_led_beat)
        val accent = a.v(R.id.bending_metronome_led_accent)
        // Frames then follow the clock, so the LED can be caught while still bright.
        ShadowChoreographer.setPaused(true)
        a.dispatcher.receiveBang("metronome_led_beat")
        idle(40)
        // 40 ms after the bang the beat LED is nearly full and the accent LED untouched.
        assertTrue(beat.alpha > 0.9f)
        assertEquals(0f, accent.alpha, 0f)
        idle(300)
        assertEquals(0f, beat.alpha, 0f)
        // The accent bang lights only the accent LED.
        a.dispatcher.receiveBang("metronome_led_accent")
        idle(40)
        assertTrue(accent.alpha > 0.9f)
        assertEquals(0f, beat.alpha, 0f)
    }
}
