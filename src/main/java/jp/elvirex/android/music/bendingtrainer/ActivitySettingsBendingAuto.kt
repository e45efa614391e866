/*
 * Settings screen for choosing a tuning (Stimmung) and a reference pitch for whichever trainer tab
 * opened it, kept in one shared-preferences file. onCreate binds the views and reads the caller's
 * tab from the intent. onStart then loads the saved values under that tab's keys and checks the
 * matching radio buttons. Each radio change updates the field and writes it back at once under the
 * same tab-specific key. The close button finishes the activity.
 */
package jp.elvirex.android.music.bendingtrainer

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity

import jp.elvirex.android.music.bendingtrainer.enum_.Stimmung
import jp.elvirex.android.music.bendingtrainer.enum_.TabPage

class ActivitySettingsBendingAuto : AppCompatActivity() {

    private lateinit var rbStimmung: RadioGroup
    private lateinit var rbReferecePitch: RadioGroup
    private lateinit var btClose: Button
    /**
     * Defaults used until getPreference overwrites them. They also stay in effect when the caller
     * tab matches none of the three known pages.
     */
    private var stimmung = Stimmung.TEMPERAMENT_EQUAL
    private var referencePitch = 440
    /**
     * Keeps OVER_BENDING_TRAINER when the intent carries no usable "ActivityCallFrom" extra, so
     * preferences then go to the "over ..." keys.
     */
    private var activityCallFrom = TabPage.OVER_BENDING_TRAINER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_bending_auto)
        rbStimmung = findViewById(R.id.bending_settings_auto_stimmung)
        rbReferecePitch = findViewById(R.id.bending_settings_auto_reference_pitch)
        btClose = findViewById(R.id.bending_settings_auto_close)
        // This call stores the caller's tab page. It must run before onStart's
        // preference read, because that read picks its keys by activityCallFrom.
        getIntentExtra()
    }

    override fun onStart() {
        super.onStart()
        // Loading must come before setScreenItems, or the radio buttons would show the defaults
        // instead of the stored values.
        getPreference()
        setScreenItems()
    }

    // Read previous activity call from
    private fun getIntentExtra() {
        val extra = intent.getSerializableExtra("ActivityCallFrom")
        // A missing extra or one of another type leaves activityCallFrom unchanged.
        if (extra is TabPage) {
            activityCallFrom = extra
        }
    }


    private fun setScreenItems() {
        //--  Stimmung --- Temparament
        when (stimmung) {
            Stimmung.TEMPERAMENT_EQUAL  -> rbStimmung.check(R.id.bending_settings_auto_equal_temperament)
            Stimmung.JUSTiNTONATION_MAJOR-> rbStimmung.check(R.id.bending_settings_auto_just_intonation)
            Stimmung.MARINEBAND         -> rbStimmung.check(R.id.bending_settings_auto_marine_band_tune)
            else -> {}
        }
        // The listener is attached after check(), so on the first start the initial selection does
        // not trigger a write. On a later onStart the earlier listener is still attached, and
        // check() can fire it, rewriting the loaded value.
        rbStimmung.setOnCheckedChangeListener(checkChangeListner())
        // --- Reference Pitch
        when (referencePitch) {
            438 -> rbReferecePitch.check(R.id.bending_settings_auto_reference_pitch_438)
            439 -> rbReferecePitch.check(R.id.bending_settings_auto_reference_pitch_439)
            440 -> rbReferecePitch.check(R.id.bending_settings_auto_reference_pitch_440)
            441 -> rbReferecePitch.check(R.id.bending_settings_auto_reference_pitch_441)
            442 -> rbReferecePitch.check(R.id.bending_settings_auto_reference_pitch_442)
            443 -> rbReferecePitch.check(R.id.bending_settings_auto_reference_pitch_443)
            444 -> rbReferecePitch.check(R.id.bending_settings_auto_reference_pitch_444)
            445 -> rbReferecePitch.check(R.id.bending_settings_auto_reference_pitch_445)
            else -> {}
        }
        rbReferecePitch.setOnCheckedChangeListener(checkChangeListner())
        // -- close Button
        btClose.setOnClickListener(buttonClickListner())
    }

    /**
     * Key names are chosen by activityCallFrom. For example, opened from BENDING_TRAINER with
     * nothing stored, it reads "bending stimmung" as 1 and passes it to Stimmung.getStimmung, and
     * reads "bending reference pitch auto" as 440.
     */
    private fun getPreference() {
        val stngs = getSharedPreferences("key for BendingTrainer preferences", MODE_PRIVATE)
        if (stngs != null) {
            when (activityCallFrom) {
                TabPage.BENDING_TRAINER -> {
                    stimmung = Stimmung.getStimmung(stngs.getInt("bending stimmung", 1))
                    referencePitch = stngs.getInt("bending reference pitch auto", 440)
                }
                TabPage.OVER_BENDING_TRAINER -> {
                    stimmung = Stimmung.getStimmung(stngs.getInt("over stimmung", 1))
                    referencePitch = stngs.getInt("over reference pitch auto", 440)
                }
                TabPage.HALF_VALVED_BENDING_TRAINER -> {
                    stimmung = Stimmung.getStimmung(stngs.getInt("half stimmung", 1))
                    referencePitch = stngs.getInt("half reference pitch auto", 440)
                }
                else -> {}
            }
        }
    }

    /**
     * This overload stores the tuning as its value field; the Int overload below stores the
     * reference pitch. For an unknown caller tab nothing is put, but commit still runs.
     */
    private fun setPreference(v: Stimmung) {
        val stngs = getSharedPreferences("key for BendingTrainer preferences", MODE_PRIVATE)
        val editor = stngs?.edit()
        if (editor != null) {
            when (activityCallFrom) {
                TabPage.BENDING_TRAINER -> {
                    editor.putInt("bending stimmung", v.value)
                }
                TabPage.OVER_BENDING_TRAINER -> {
                    editor.putInt("over stimmung", v.value)
                }
                TabPage.HALF_VALVED_BENDING_TRAINER -> {
                    editor.putInt("half stimmung", v.value)
                }
                else -> {}
            }
            // commit writes synchronously and returns a result flag, which is ignored here.
            editor.commit()
        }
    }

    /**
     * Picks the reference-pitch key for the caller tab. For example, from
     * HALF_VALVED_BENDING_TRAINER with 442 it stores 442 under "half reference pitch auto".
     */
    private fun setPreference(v: Int) {
        val stngs = getSharedPreferences("key for BendingTrainer preferences", MODE_PRIVATE)
        val editor = stngs?.edit()
        if (editor != null) {
            when (activityCallFrom) {
                TabPage.BENDING_TRAINER -> {
                    editor.putInt("bending reference pitch auto", v)
                }
                TabPage.OVER_BENDING_TRAINER -> {
                    editor.putInt("over reference pitch auto", v)
                }
                TabPage.HALF_VALVED_BENDING_TRAINER -> {
                    editor.putInt("half reference pitch auto", v)
                }
                else -> {}
            }
            editor.commit()
        }
    }

    //  Class for Button Click Event Listner
    private inner class buttonClickListner : View.OnClickListener {
        override fun onClick(v: View?) {

            // A null view gives a null id, which matches no branch, so nothing happens.
            when (v?.id) {
                R.id.bending_settings_auto_close ->                     // ------  Close Screen
                    finish()
            }
        }
    }

    //  Check Change Listner for all Radio Group
    private inner class checkChangeListner : RadioGroup.OnCheckedChangeListener {
        /**
         * One listener instance type serves both radio groups. It tells them apart by the group's
         * id and then maps the checked button id to a field value.
         */
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {

            when (group?.id) {
                R.id.bending_settings_auto_stimmung -> {
                    when (checkedId) {
                        R.id.bending_settings_auto_equal_temperament ->{
                            stimmung = Stimmung.TEMPERAMENT_EQUAL
                        }
                        R.id.bending_settings_auto_just_intonation -> {
                            stimmung = Stimmung.JUSTiNTONATION_MAJOR
                        }
                        R.id.bending_settings_auto_marine_band_tune -> {
                            stimmung = Stimmung.MARINEBAND
                        }
                    }
                    // Runs even when checkedId matched none of the buttons, for example -1 after
                    // the group is cleared. In that case the previous stimmung is written again.
                    setPreference(stimmung)
                }
                R.id.bending_settings_auto_reference_pitch -> {
                    when (checkedId) {
                        R.id.bending_settings_auto_reference_pitch_438 -> {
                            referencePitch = 438
                        }
                        R.id.bending_settings_auto_reference_pitch_439 -> {
                            referencePitch = 439
                        }
                        R.id.bending_settings_auto_reference_pitch_440 -> {
                            referencePitch = 440
                        }
                        R.id.bending_settings_auto_reference_pitch_441 -> {
                            referencePitch = 441
                        }
                        R.id.bending_settings_auto_reference_pitch_442 -> {
                            referencePitch = 442
                        }
                        R.id.bending_settings_auto_reference_pitch_443 -> {
                            referencePitch = 443
                        }
                        R.id.bending_settings_auto_reference_pitch_444 -> {
                            referencePitch = 444
                        }
                        R.id.bending_settings_auto_reference_pitch_445 -> {
                            referencePitch = 445
                        }
                    }
                    // As with the tuning, an unmatched checkedId rewrites the previous pitch. For
                    // example, from BENDING_TRAINER, choosing the 442 button sets referencePitch
                    // to 442 and saves it under "bending reference pitch auto".
                    setPreference(referencePitch)
                }
            }
        }
    }
}
