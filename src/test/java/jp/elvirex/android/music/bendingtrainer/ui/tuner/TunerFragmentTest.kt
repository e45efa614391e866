/*
 * Robolectric tests of the tuner tab. Each test seeds the app's SharedPreferences, starts the main
 * activity on the tuner tab, then drives it through its views or by feeding level and pitch floats
 * to the app's pd receiver. It then asserts on texts, alphas and translations. All helpers share
 * the ActivityController in main, which tuner() must set before any other helper runs. Gauge
 * positions are checked as fractions of the gauge width, one width per semitone, so cents divide
 * by 100.
 */
package jp.elvirex.android.music.bendingtrainer.ui.tuner

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import jp.elvirex.android.music.bendingtrainer.ActivityMain
import jp.elvirex.android.music.bendingtrainer.ActivitySettingsTuner
import jp.elvirex.android.music.bendingtrainer.R
import jp.elvirex.android.music.bendingtrainer.pd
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TunerFragmentTest {
    private lateinit var main: ActivityController<ActivityMain>
    /**
     * Re-read from the controller on each call; because main is lateinit, any helper used before
     * tuner() throws UninitializedPropertyAccessException.
     */
    private val a get() = main.get()

    /** Stores [prefs] as the app would have, starts the app and shows the tuner tab. */
    private fun tuner(vararg prefs: Pair<String, Any>) {
        val editor = preferences().edit()
        // Only Boolean and Int values are supported; any other type fails the Int cast with
        // ClassCastException.
        for ((k, v) in prefs) if (v is Boolean) editor.putBoolean(k, v) else editor.putInt(k, v as Int)
        // commit rather than apply, so the values are written before startMain creates the
        // fragment that reads them.
        editor.commit()
        main = startMain()
        a.showTab(R.id.navigation_tuner)
        settle()
    }

    /**
     * Advances Robolectric's paused main looper by one second, running posted and delayed tasks so
     * deferred or animated view updates finish before the asserts.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun gauge() = v<View>(R.id.tuner_gauge).width.toFloat()
    private fun dotX() = v<View>(R.id.tuner_stummung_mark).translationX

    /** The hole marks at full opacity, by id name (tuner_blow_n / tuner_draw_n). */
    private fun marksShown() = (0..9).flatMap { listOf("blow_$it", "draw_$it") }
        .filter { v<View>(a.resources.getIdentifier("tuner_$it", "id", a.packageName)).alpha == 1f }

    private fun play(symbol: String, value: Float, times: Int) {
        // Each call hands the float to the app as if Pure Data had sent it on that symbol; the
        // asserts expect the state after that many repeats.
        repeat(times) { a.pd(symbol, value) }
        settle()
    }

    @Test
    fun pickKeyAndHoleNamesTargetMarksHoleAndIsRestored() {
        tuner()
        val sp = v<Spinner>(R.id.tuner_harmonica_name)
        // Picks the position by its label; first throws NoSuchElementException if no item reads C.
        sp.setSelection((0 until sp.count).first { sp.getItemAtPosition(it) == "C" })
        // Runs the pending selection callback so the key change applies before the hole button is
        // clicked.
        ShadowLooper.idleMainLooper()
        v<View>(R.id.tuner_button_channel_draw_2).performClick()
        settle()
        assertEquals("B(H)", text(R.id.tuner_note))
        assertEquals(listOf("draw_2"), marksShown())
        // Shows how the choice is stored: key C as id 8, draw as breath 1, hole 2.
        assertEquals(8, preferences().getInt("tuner harmonica key id", -1))
        assertEquals(1, preferences().getInt("tuner channel breath", -1))
        assertEquals(2, preferences().getInt("tuner channel hole no", -1))

        // Leaving and reopening the tab checks that key, target note, mark and dot all come back
        // from the stored preferences.
        a.showTab(R.id.navigation_bending)
        a.showTab(R.id.navigation_tuner)
        settle()
        assertEquals("C", v<Spinner>(R.id.tuner_harmonica_name).selectedItem)
        assertEquals("B(H)", text(R.id.tuner_note))
        assertEquals(listOf("draw_2"), marksShown())
        // -11.7 cents is -11.7 / 100 of the gauge width, checked within half a pixel.
        assertEquals(gauge() * -11.7f / 100f, dotX(), 0.5f)
    }

    @Test
    fun needleShowsOffsetFromTargetClampedAndFadesWithLevel() {
        // C blow hole index 3 is MIDI 72; A442 moves the reference 12·log2(440/442) semitones
        tuner("tuner harmonica key id" to 8, "tuner channel hole no" to 3, "tuner reference pitch" to 442)
        val needle = v<View>(R.id.tuner_needle)
        // No level has arrived yet, so the needle starts invisible.
        assertEquals(0f, needle.alpha, 0f)
        play("out_amps_tuner", 80f, 8)
        assertEquals(0.5f, needle.alpha, 0.01f)
        play("out_pitchs_tuner", 72.3f, 20)
        // Offset = 72.3 - 72 - 0.0785 = 0.2215 semitones, so the needle sits 0.2215 gauge widths
        // right of centre.
        assertEquals(gauge() * (72.3f - 0.0785f - 72f), needle.translationX, 0.5f)
        play("out_pitchs_tuner", 74f, 20)
        // 74 is about 2 semitones above the target, so the needle clamps at half the width; 60
        // below clamps to -0.5.
        assertEquals(gauge() * 0.5f, needle.translationX, 0.01f)
        play("out_pitchs_tuner", 60f, 20)
        assertEquals(gauge() * -0.5f, needle.translationX, 0.01f)
    }

    @Test
    fun autoModeNamesPlayedNoteMarksItsHoleAndSilenceHidesThem() {
        tuner("tuner harmonica key id" to 8, "tuner is manual mode" to false)
        // In auto mode the switch is off and the hole buttons are disabled.
        assertFalse(v<Switch>(R.id.tuner_switch_mode).isChecked)
        assertFalse(v<View>(R.id.tuner_button_channel_blow_0).isEnabled)
        play("out_amps_tuner", 100f, 8)
        // On the C harmonica, MIDI 71 is named B(H) and marked at draw hole 2.
        play("out_pitchs_tuner", 71f, 20)
        assertEquals("B(H)", text(R.id.tuner_note))
        assertEquals(1f, v<View>(R.id.tuner_note).alpha, 0f)
        assertEquals(listOf("draw_2"), marksShown())
        assertEquals(gauge() * -11.7f / 100f, dotX(), 0.5f)

        play("out_amps_tuner", 0f, 8)
        // A pitch reading follows the zero level; note, marks and dot then drop to alpha 0.
        play("out_pitchs_tuner", 71f, 1)
        assertEquals(0f, v<View>(R.id.tuner_note).alpha, 0f)
        assertEquals(emptyList<String>(), marksShown())
        assertEquals(0f, v<View>(R.id.tuner_stummung_mark).alpha, 0f)
    }

    @Test
    fun temperamentDotSitsAtGapWithLabelAndReferencePitchShows() {
        // Marine Band tuning puts C draw hole index 4 at -12 cents
        tuner("tuner harmonica key id" to 8, "tuner stimmung" to 2, "tuner reference pitch" to 442,
            "tuner channel breath" to 1, "tuner channel hole no" to 4)
        assertEquals("dot: Marine Band tuning", text(R.id.tuner_target_pitch_dot_name))
        // -12 cents is -0.12 of the gauge width.
        assertEquals(gauge() * -0.12f, dotX(), 0.5f)
        assertEquals(1f, v<View>(R.id.tuner_stummung_mark).alpha, 0f)
        assertEquals("A442", text(R.id.tuner_reference_pitch))
    }

    @Test
    fun settingsOpenAndWhatTheyStoreShowsOnReturn() {
        tuner("tuner harmonica key id" to 8, "tuner channel breath" to 1, "tuner channel hole no" to 4)
        v<View>(R.id.tuner_button_settings).performClick()
        // Robolectric records the intent instead of starting it, so the test builds the settings
        // activity itself from that intent.
        val intent: Intent = shadowOf(a).nextStartedActivity
        assertEquals(ActivitySettingsTuner::class.java.name, intent.component?.className)
        // Pausing first lets main.resume() below drive the same callbacks a return from settings
        // would.
        main.pause()
        val settings = Robolectric.buildActivity(ActivitySettingsTuner::class.java, intent).setup().get()
        settings.findViewById<View>(R.id.tuner_settings_dot_equal_temperament).performClick()
        settings.findViewById<View>(R.id.tuner_settings_reference_pitch_445).performClick()
        settings.findViewById<View>(R.id.tuner_settings_close).performClick()
        assertTrue(settings.isFinishing)
        main.resume()
        settle()
        assertEquals("dot: Equal temperament", text(R.id.tuner_target_pitch_dot_name))
        // Equal temperament puts the dot exactly at 0.
        assertEquals(0f, dotX(), 0f)
        assertEquals("A445", text(R.id.tuner_reference_pitch))
    }
}
