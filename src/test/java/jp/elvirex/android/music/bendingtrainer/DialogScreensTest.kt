/*
 * Robolectric tests of the floating settings screens: the metronome, the automatic and manual
 * bending settings, and the tuner settings. start opens a screen the way a tab does, putting the
 * calling TabPage in the ActivityCallFrom extra. The tests check that the screen shows stored
 * values and that clicks and drags write back under preference keys named after that tab (over,
 * half, tuner). They also check that other tabs' keys stay absent and, for the metronome, which
 * messages reach Pd. Clicks and drags go through real view events, and the main looper is idled so
 * posted work has run before each assertion.
 */
package jp.elvirex.android.music.bendingtrainer

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.SeekBar
import jp.elvirex.android.music.bendingtrainer.enum_.TabPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DialogScreensTest {

    /** Starts [cls] as a tab does, with the calling TabPage in "ActivityCallFrom". */
    private fun <T : Activity> start(cls: Class<T>, from: TabPage? = null) =
        Robolectric.buildActivity(cls, Intent(RuntimeEnvironment.getApplication(), cls).apply {
            // Screens opened without a caller, such as the tuner settings, get no extra.
            if (from != null) putExtra("ActivityCallFrom", from)
        }).setup()

    private fun Activity.click(id: Int) {
        findViewById<android.view.View>(id).performClick()
        // Idling runs the work the click handler posted, so its effects are visible to the next
        // assertion.
        ShadowLooper.idleMainLooper()
    }

    /** A finger drag on [bar] to [fraction] of its width; [up] false leaves the finger down. */
    private fun drag(bar: SeekBar, fraction: Float, up: Boolean = true) {
        // All events share one down time so the bar sees a single gesture.
        val t = SystemClock.uptimeMillis()
        val y = bar.height / 2f
        // Maps the fraction onto the track between the paddings: 0 gives x = paddingLeft and 1
        // gives width − paddingRight.
        val x = bar.paddingLeft + fraction * (bar.width - bar.paddingLeft - bar.paddingRight)
        fun ev(action: Int, x: Float) = MotionEvent.obtain(t, t, action, x, y, 0).also { bar.dispatchTouchEvent(it) }
        // Pressing in the middle makes the move to either end a real drag; skipping UP keeps the
        // touch open, so work done when tracking stops has not run yet.
        ev(MotionEvent.ACTION_DOWN, bar.width / 2f)
        ev(MotionEvent.ACTION_MOVE, x)
        if (up) ev(MotionEvent.ACTION_UP, x)
    }

    /**
     * The resource id the background was created from tells which icon the button shows.
     */
    private fun iconOf(b: ImageButton) = shadowOf(b.background).createdFromResId

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths, so the dialog has its real size
    fun metronomeFromOverTabRestoresSavesSendsPlaysAndCloses() {
        // Stores non-default over-tab values first, so the checks below prove the screen reads
        // them back.
        preferences().edit().putInt("metronome in over accent", 3).putInt("metronome in over accent volume", 50)
            .putInt("metronome in over bpm", 90).putInt("metronome in over volume", 70).commit()
        val a = start(ActivityMetronome::class.java, TabPage.OVER_BENDING_TRAINER).get()
        val picker = a.findViewById<NumberPicker>(R.id.metronome_bpm_picker)
        val accentVolume = a.findViewById<SeekBar>(R.id.metronome_accent_volume)
        val volume = a.findViewById<SeekBar>(R.id.metronome_volume)
        val play = a.findViewById<ImageButton>(R.id.metronome_play_button)
        assertTrue(a.window.isFloating) // a dialog: the main screen stays started beneath
        assertTrue(a.findViewById<RadioButton>(R.id.metronome_accent_3).isChecked)
        assertEquals(listOf(50, 90, 70), listOf(accentVolume.progress, picker.value, volume.progress))
        // The BPM picker runs from 6 to 210.
        assertEquals(listOf(6, 210), listOf(picker.minValue, picker.maxValue))
        assertEquals(R.drawable.metronome_play, iconOf(play))
        // The whole play button must be visible, not clipped by the dialog's edge.
        assertTrue(Rect().let { play.getGlobalVisibleRect(it) && it.width() == play.width && it.height() == play.height })

        // Clears the log so pdMessages below holds only what these changes send.
        ShadowLog.clear()
        a.click(R.id.metronome_accent_6)
        // The picker's own path for a new value (its wheel and text field end in it).
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(picker, 150, true)
        // Dragging to the right end sets accent volume 100, and dragging to the left end sets
        // volume 0.
        drag(accentVolume, 1f)
        drag(volume, 0f)
        val p = preferences()
        // Each value is stored under an over-prefixed key; -1 would mean the key was never
        // written.
        assertEquals(listOf(6, 150, 100, 0), listOf("accent", "bpm", "accent volume", "volume")
            .map { p.getInt("metronome in over $it", -1) })
        // The bending tab's keys stay untouched.
        assertFalse(p.contains("metronome in bending bpm"))
        val sent = pdMessages()
        // Numbers go to Pd as floats, with volumes scaled so that 100 becomes 1.0 and 0 becomes
        // 0.0.
        listOf("metronome_accent_position: 6.0", "metronome_tempo: 150.0", "metronome_accent_volume: 1.0",
            "metronome_master_volume: 0.0").forEach { assertTrue(it, it in sent) }

        ShadowLog.clear()
        // Play resends the whole state in this exact order, clearing the accent counter before the
        // start.
        a.click(R.id.metronome_play_button)
        assertEquals(listOf("metronome_accent_position: 6.0", "metronome_accent_volume: 1.0",
            "metronome_accent_counter_clear: bang", "metronome_master_volume: 0.0", "metronome_tempo: 150.0",
            "metronome_start: bang"), pdMessages())
        // The playing flag is shared with ActivityMain, which sends a stop on its own stop when
        // the flag is set.
        assertTrue(p.getBoolean("metronome is playing", false))
        assertEquals(R.drawable.metronome_stop, iconOf(play))

        ShadowLog.clear()
        // A second click toggles back: only the stop is sent, the flag clears and the icon returns
        // to play.
        a.click(R.id.metronome_play_button)
        assertEquals(listOf("metronome_stop: bang"), pdMessages())
        assertFalse(p.getBoolean("metronome is playing", true))
        assertEquals(R.drawable.metronome_play, iconOf(play))
        a.click(R.id.metronome_close_button)
        // Close finishes the screen.
        assertTrue(a.isFinishing)
    }

    @Test
    fun halfTabOpensTheMetronomeOnItsOwnKeys() {
        val main = startMain().get()
        // The Half tab starts the metronome with its own TabPage, and the captured intent builds
        // the screen as the system would.
        main.showTab(R.id.navigation_half)
        main.click(R.id.half_button_metronome)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(TabPage.HALF_VALVED_BENDING_TRAINER, intent.getSerializableExtra("ActivityCallFrom"))
        val a = Robolectric.buildActivity(ActivityMetronome::class.java, intent).setup().get()
        a.click(R.id.metronome_accent_2)
        // Values from the Half caller land under half-prefixed keys only.
        assertEquals(2, preferences().getInt("metronome in half accent", -1))
        assertFalse(preferences().contains("metronome in bending accent"))
    }

    @Test
    fun autoSettingsFromHalfTabStoreAndShowAgain() {
        // Seeds equal temperament as 0, so that radio starts checked.
        preferences().edit().putInt("half stimmung", 0).commit()
        val c = start(ActivitySettingsBendingAuto::class.java, TabPage.HALF_VALVED_BENDING_TRAINER)
        assertTrue(c.get().findViewById<RadioButton>(R.id.bending_settings_auto_equal_temperament).isChecked)
        // Just intonation is stored as 1, and the 442 radio stores the reference pitch 442.
        c.get().click(R.id.bending_settings_auto_just_intonation)
        c.get().click(R.id.bending_settings_auto_reference_pitch_442)
        assertEquals(1, preferences().getInt("half stimmung", -1))
        assertEquals(442, preferences().getInt("half reference pitch auto", -1))
        assertFalse(preferences().contains("over stimmung"))
        c.get().click(R.id.bending_settings_auto_close)
        assertTrue(c.get().isFinishing)
        // Destroys the first screen, so the second start can only show what preferences hold.
        c.pause().stop().destroy()
        val again = start(ActivitySettingsBendingAuto::class.java, TabPage.HALF_VALVED_BENDING_TRAINER).get()
        assertTrue(again.findViewById<RadioButton>(R.id.bending_settings_auto_just_intonation).isChecked)
        assertTrue(again.findViewById<RadioButton>(R.id.bending_settings_auto_reference_pitch_442).isChecked)
    }

    @Test
    fun manualSettingsStoreTemperamentAtOnceAndVolumeWhenTheDragEnds() {
        val a = start(ActivitySettingsBendingManual::class.java, TabPage.OVER_BENDING_TRAINER).get()
        val bar = a.findViewById<SeekBar>(R.id.bending_settings_manual_volume)
        // With nothing stored, the volume starts at 30.
        assertEquals(30, bar.progress)
        assertTrue(a.findViewById<RadioButton>(R.id.bending_settings_manual_equal_temperament).isChecked)
        a.click(R.id.bending_settings_manual_marine_band_tune)
        // Marine Band tuning is stored as 2, at once on click.
        assertEquals(2, preferences().getInt("over stimmung", -1))
        // With the finger still down, the bar already shows 100, but nothing is stored yet.
        drag(bar, 1f, up = false)
        assertEquals(100, bar.progress)
        assertFalse(preferences().contains("over dot volume"))
        val t = SystemClock.uptimeMillis()
        // Lifting the finger at the right edge stores the volume.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.width.toFloat(), bar.height / 2f, 0))
        assertEquals(100, preferences().getInt("over dot volume", -1))
        a.click(R.id.bending_settings_manual_close)
        assertTrue(a.isFinishing)
    }

    @Test
    fun tunerSettingsStoreAndShowAgain() {
        val a = start(ActivitySettingsTuner::class.java).get()
        // With nothing stored, the tuner starts on just intonation; its keys carry no tab prefix
        // other than tuner.
        assertTrue(a.findViewById<RadioButton>(R.id.tuner_settings_dot_just_intonation).isChecked)
        a.click(R.id.tuner_settings_dot_marine_band_tune)
        a.click(R.id.tuner_settings_reference_pitch_438)
        assertEquals(2, preferences().getInt("tuner stimmung", -1))
        assertEquals(438, preferences().getInt("tuner reference pitch", -1))
        a.click(R.id.tuner_settings_close)
        assertTrue(a.isFinishing)
        // A fresh screen shows both stored choices again.
        val again = start(ActivitySettingsTuner::class.java).get()
        assertTrue(again.findViewById<RadioButton>(R.id.tuner_settings_dot_marine_band_tune).isChecked)
        assertTrue(again.findViewById<RadioButton>(R.id.tuner_settings_reference_pitch_438).isChecked)
    }
}
