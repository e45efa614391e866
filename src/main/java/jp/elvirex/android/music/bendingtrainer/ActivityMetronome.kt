/*
 * Shows a metronome panel (accent pattern, accent volume, tempo, play/stop and master volume) and
 * sends every change both to SharedPreferences and to a Pure Data patch through PdBase. onCreate
 * binds the views and reads which tab opened the screen. onStart then loads that tab's stored
 * values and pushes them into the widgets before attaching listeners. Accent, accent volume, bpm
 * and volume are kept under separate keys for each tab, while the playing flag is a single key
 * shared by all tabs. Each listener updates its field, commits it and messages the patch; starting
 * playback resends every current setting before the start bang.
 */
package jp.elvirex.android.music.bendingtrainer

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.RadioGroup
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import jp.elvirex.android.music.bendingtrainer.enum_.TabPage
import org.puredata.core.PdBase

class ActivityMetronome : AppCompatActivity() {

    /**
     * Chooses which per-tab key set is read and written; it stays BENDING_TRAINER when the intent
     * has no "ActivityCallFrom" extra or the extra is not a TabPage.
     */
    private var activityCallFrom: TabPage = TabPage.BENDING_TRAINER
    private lateinit var rgAccent: RadioGroup
    /**
     * Only 2, 3, 4 and 6 map to radio buttons; any other stored value leaves the group's check
     * unchanged. The number is sent as a float to "metronome_accent_position".
     */
    private var accent: Int = 4
    private lateinit var sbAccentVolume: SeekBar
    /**
     * Held as 0..100, the seek bar's range, and divided by 100 before it reaches Pd.
     */
    private var accentVolume: Int = 0
    private lateinit var npBpm: NumberPicker
    /**
     * Shown through a picker limited to 6..210.
     */
    private var bpm: Int = 120
    private lateinit var ibPlay: ImageButton
    /**
     * Mirrors the shared "metronome is playing" preference and changes only when the play button
     * is pressed.
     */
    private var isPlaying: Boolean = false
    private lateinit var sbVolume: SeekBar
    private var volume: Int = 0
    private lateinit var btClose: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metronome)
        rgAccent = findViewById(R.id.metronome_accent)
        sbAccentVolume = findViewById(R.id.metronome_accent_volume)
        npBpm = findViewById(R.id.metronome_bpm_picker)
        ibPlay = findViewById(R.id.metronome_play_button)
        sbVolume = findViewById(R.id.metronome_volume)
        btClose = findViewById(R.id.metronome_close_button)

        // Read here so that activityCallFrom is already set when onStart's getPreference chooses
        // which keys to load.
        getIntentExtra()
    }

    override fun onStart() {
        super.onStart()
        // Loading must come first so the widgets display the stored values. Because this runs on
        // every onStart, coming back to the screen reloads from preferences and overwrites the
        // fields.
        getPreference()
        setScreenItems()
    }

    private fun getIntentExtra() {
        (intent.getSerializableExtra("ActivityCallFrom")).let { serializable ->
            if (serializable is TabPage) {
                activityCallFrom = serializable
            }
        }
    }

    private fun setScreenItems() {
        when (accent) {
            2 -> rgAccent.check(R.id.metronome_accent_2)
            3 -> rgAccent.check(R.id.metronome_accent_3)
            4 -> rgAccent.check(R.id.metronome_accent_4)
            6 -> rgAccent.check(R.id.metronome_accent_6)
            else -> {}
        }
        // On the first onStart the listener is attached after check(), so the initial selection
        // does not trigger a save or a Pd message.
        rgAccent.setOnCheckedChangeListener(checkChangeListner())

        sbAccentVolume.progress = accentVolume
        sbAccentVolume.max = 100
        // Both seek bars share one listener class, which tells them apart by view id.
        sbAccentVolume.setOnSeekBarChangeListener(seekBarChangeListner())

        npBpm.minValue = 6
        npBpm.maxValue = 210
        npBpm.value = bpm
        npBpm.setOnValueChangedListener(pickerChangeListner())

        // Only the icon follows the stored flag; nothing is sent to Pd here, so the patch is
        // neither started nor stopped by opening the screen.
        if (isPlaying) {
            ibPlay.setBackgroundResource(R.drawable.metronome_stop)
        } else {
            ibPlay.setBackgroundResource(R.drawable.metronome_play)
        }
        ibPlay.setOnClickListener(buttonClickListner())

        sbVolume.progress = volume
        sbVolume.max = 100
        sbVolume.setOnSeekBarChangeListener(seekBarChangeListner())

        // Play and close share one listener class, which dispatches on the clicked view's id.
        btClose.setOnClickListener(buttonClickListner())
    }

    private fun getPreference() {
        // This same file name is used by every setter below, so reads and writes meet in one
        // preferences file.
        val preference = this.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )
        if (preference != null) {
            isPlaying = preference.getBoolean("metronome is playing", false)
            // Each tab uses its own key prefix ("bending", "over", "half") with defaults of accent
            // 4, accent volume 20, bpm 120 and volume 30. Any other TabPage loads nothing, so the
            // field initialisers or the previous load stay in place.
            when (activityCallFrom) {
                TabPage.BENDING_TRAINER -> {
                    accent = preference.getInt("metronome in bending accent", 4)
                    accentVolume = preference.getInt("metronome in bending accent volume", 20)
                    bpm = preference.getInt("metronome in bending bpm", 120)
                    volume = preference.getInt("metronome in bending volume", 30)
                }
                TabPage.OVER_BENDING_TRAINER -> {
                    accent = preference.getInt("metronome in over accent", 4)
                    accentVolume =
                        preference.getInt("metronome in over accent volume", 20)
                    bpm = preference.getInt("metronome in over bpm", 120)
                    volume = preference.getInt("metronome in over volume", 30)
                }
                TabPage.HALF_VALVED_BENDING_TRAINER,
                -> {
                    accent = preference.getInt("metronome in half accent", 4)
                    accentVolume =
                        preference.getInt("metronome in half accent volume", 20)
                    bpm = preference.getInt("metronome in half bpm", 120)
                    volume = preference.getInt("metronome in half volume", 30)
                }
                else -> {}
            }
        }
    }

    /**
     * commit() writes synchronously on the calling thread, here the UI thread.
     */
    private fun setPreferenceIsPlaying(v: Boolean) {
        val preference = this.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )
        val editor = preference?.edit()
        if (editor != null) {
            editor.putBoolean("metronome is playing", v)
            editor.commit()
        }
    }

    /**
     * Uses the same key scheme as getPreference. For a tab outside the three branches nothing is
     * put, but commit still runs.
     */
    private fun setPreferenceAccent(v: Int) {
        val preference = this.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )
        val editor = preference?.edit()
        if (editor != null) {
            when (activityCallFrom) {
                TabPage.BENDING_TRAINER -> {
                    editor.putInt("metronome in bending accent", v)
                }
                TabPage.OVER_BENDING_TRAINER -> {
                    editor.putInt("metronome in over accent", v)
                }
                TabPage.HALF_VALVED_BENDING_TRAINER,
                -> {
                    editor.putInt("metronome in half accent", v)

                }
                else -> {}
            }
            editor.commit()
        }
    }

    private fun setPreferenceAccentVolume(v: Int) {
        val preference = this.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )
        val editor = preference?.edit()
        if (editor != null) {
            when (activityCallFrom) {
                TabPage.BENDING_TRAINER -> {
                    editor.putInt("metronome in bending accent volume", v)
                }
                TabPage.OVER_BENDING_TRAINER -> {
                    editor.putInt("metronome in over accent volume", v)
                }
                TabPage.HALF_VALVED_BENDING_TRAINER,
                -> {
                    editor.putInt("metronome in half accent volume", v)

                }
                else -> {}
            }
            editor.commit()
        }
    }

    /**
     * Called on every picker step, so a long scroll commits once per value passed.
     */
    private fun setPreferenceBpm(v: Int) {
        val preference = this.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )
        val editor = preference?.edit()
        if (editor != null) {
            when (activityCallFrom) {
                TabPage.BENDING_TRAINER -> {
                    editor.putInt("metronome in bending bpm", v)
                }
                TabPage.OVER_BENDING_TRAINER -> {
                    editor.putInt("metronome in over bpm", v)
                }
                TabPage.HALF_VALVED_BENDING_TRAINER,
                -> {
                    editor.putInt("metronome in half bpm", v)

                }
                else -> {}
            }
            editor.commit()
        }
    }

    private fun setPreferenceVolume(v: Int) {
        val preference = this.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )
        val editor = preference?.edit()
        if (editor != null) {
            when (activityCallFrom) {
                TabPage.BENDING_TRAINER -> {
                    editor.putInt("metronome in bending volume", v)
                }
                TabPage.OVER_BENDING_TRAINER -> {
                    editor.putInt("metronome in over volume", v)
                }
                TabPage.HALF_VALVED_BENDING_TRAINER,
                -> {
                    editor.putInt("metronome in half volume", v)

                }
                else -> {}
            }
            editor.commit()
        }
    }

    /**
     * A bang, not a value, to the counter-clear receiver.
     */
    private fun sendPdClearAccentPosition() {
        PdBase.sendBang("metronome_accent_counter_clear")
    }

    private fun sendPdAccentPosition(v: Int) {
        PdBase.sendFloat("metronome_accent_position", v.toFloat())
    }

    private fun sendPdAccentVolume(v: Int) {
        // Maps 0..100 to 0.0..1.0, e.g. 20 becomes 0.2.
        PdBase.sendFloat("metronome_accent_volume", (v.toFloat()) / 100f)
    }

    private fun sendPdBpm(v: Int) {
        PdBase.sendFloat("metronome_tempo", v.toFloat())
    }

    private fun sendPdVolume(v: Int) {
        // Same scaling for master volume, e.g. 30 becomes 0.3.
        PdBase.sendFloat("metronome_master_volume", (v.toFloat()) / 100f)
    }

    /**
     * true bangs "metronome_start" and false bangs "metronome_stop".
     */
    private fun sendPdStart(v: Boolean) {
        if (v) {
            PdBase.sendBang("metronome_start")
        } else {
            PdBase.sendBang("metronome_stop")
        }
    }

    private inner class buttonClickListner : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.metronome_play_button -> {
                    // The new state is committed before any Pd message, so a reload sees the
                    // toggled value even if playback setup is interrupted.
                    isPlaying = !isPlaying
                    setPreferenceIsPlaying(isPlaying)
                    if (isPlaying) {
                        ibPlay.setBackgroundResource(R.drawable.metronome_stop)
                        // Every setting is sent before the start bang so the patch begins with the
                        // current values. The clear bang comes after the accent position and
                        // before start, so counting restarts from the new pattern.
                        sendPdAccentPosition(accent)
                        sendPdAccentVolume(accentVolume)
                        sendPdClearAccentPosition()
                        sendPdVolume(volume)
                        sendPdBpm(bpm)
                        sendPdStart(true)
                    } else {
                        ibPlay.setBackgroundResource(R.drawable.metronome_play)
                        // Stopping sends only the stop bang; the other settings stay as last sent.
                        sendPdStart(false)
                    }
                }
                R.id.metronome_close_button -> {
                    finish()
                }
            }
        }
    }

    private inner class pickerChangeListner : NumberPicker.OnValueChangeListener {
        /**
         * Only the bpm picker is handled; the new value is committed and sent right away, even
         * when not playing.
         */
        override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
            when (picker?.id) {
                R.id.metronome_bpm_picker -> {
                    bpm = newVal
                    setPreferenceBpm(bpm)
                    sendPdBpm(bpm)
                }
            }
        }
    }

    private inner class seekBarChangeListner : SeekBar.OnSeekBarChangeListener {
        /**
         * fromUser is ignored, so programmatic progress changes also save and send once this
         * listener is attached. A drag commits on every progress step.
         */
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            when (seekBar?.id) {
                R.id.metronome_accent_volume -> {
                    accentVolume = progress
                    setPreferenceAccentVolume(accentVolume)
                    sendPdAccentVolume(accentVolume)
                }
                R.id.metronome_volume -> {
                    volume = progress
                    setPreferenceVolume(volume)
                    sendPdVolume(volume)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        /**
         * Repeats the last save and send when the finger lifts, using the field already set by
         * onProgressChanged.
         */
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            when (seekBar?.id) {
                R.id.metronome_accent_volume -> {
                    setPreferenceAccentVolume(accentVolume)
                    sendPdAccentVolume(accentVolume)
                }
                R.id.metronome_volume -> {
                    setPreferenceVolume(volume)
                    sendPdVolume(volume)
                }
            }
        }
    }

    private inner class checkChangeListner : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            // If checkedId matches none of the four buttons (for example -1 after a clear), accent
            // keeps its old value, but that value is still saved and sent.
            if (group?.id == R.id.metronome_accent) {
                when (checkedId) {
                    R.id.metronome_accent_2 -> accent = 2
                    R.id.metronome_accent_3 -> accent = 3
                    R.id.metronome_accent_4 -> accent = 4
                    R.id.metronome_accent_6 -> accent = 6
                }
                setPreferenceAccent(accent)
                sendPdAccentPosition(accent)
            }
        }
    }
}
