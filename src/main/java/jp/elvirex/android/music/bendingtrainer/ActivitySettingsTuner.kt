/*
 * Edits the tuner's settings: the tuning system for the dot and the reference pitch in Hz, from
 * 438 to 445. onCreate reads both values from shared preferences once, checks the matching radio
 * buttons, and only then attaches listeners, so this first display saves nothing. Each later
 * selection is saved at once with commit under "tuner stimmung" or "tuner reference pitch". Both
 * radio groups use the same listener class, which tells them apart by the group's view id.
 */
package jp.elvirex.android.music.bendingtrainer

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup

import androidx.appcompat.app.AppCompatActivity

import jp.elvirex.android.music.bendingtrainer.enum_.Stimmung

/**
 * アクティビティ 設定画面
 *
 */
class ActivitySettingsTuner: AppCompatActivity() {

    // プリファレンスより参照する情報
    private var dotStimmung = Stimmung.JUSTiNTONATION_MAJOR
    /**
     * Used only when no reference pitch has been saved yet; getPreference overwrites it otherwise.
     */
    private var referencePitch = 440


    /**
     * onCreate(アクティビティ生成時に実行)
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // アクティビティのレイアウト設定
        setContentView(R.layout.activity_settings_tuner)

        // Viewを取得
        val rgDot = findViewById<RadioGroup>(R.id.tuner_settings_dot)
        val rgReferencePitch = findViewById<RadioGroup>(R.id.tuner_settings_reference_pitch)
        val btClose = findViewById<Button>(R.id.tuner_settings_close)

        // プリファレンスより参照情報を取得
        this.getPreference()

        // 表示項目をセット
        when (dotStimmung) {
            // rgDot is asserted non-null here, while later calls use safe calls.
            Stimmung.TEMPERAMENT_EQUAL -> rgDot!!.check(R.id.tuner_settings_dot_equal_temperament)
            Stimmung.MARINEBAND -> rgDot!!.check(R.id.tuner_settings_dot_marine_band_tune)
            Stimmung.JUSTiNTONATION_MAJOR -> rgDot!!.check(R.id.tuner_settings_dot_just_intonation)
            else -> {}
        }
        // The listener is attached after the initial check, so the restored selection is not saved
        // again.
        rgDot?.setOnCheckedChangeListener(checkChangeListner())

        // A stored pitch outside 438 to 445 matches no branch and leaves the group unchecked.
        when (referencePitch) {
            438 -> rgReferencePitch.check(R.id.tuner_settings_reference_pitch_438)
            439 -> rgReferencePitch.check(R.id.tuner_settings_reference_pitch_439)
            440 -> rgReferencePitch.check(R.id.tuner_settings_reference_pitch_440)
            441 -> rgReferencePitch.check(R.id.tuner_settings_reference_pitch_441)
            442 -> rgReferencePitch.check(R.id.tuner_settings_reference_pitch_442)
            443 -> rgReferencePitch.check(R.id.tuner_settings_reference_pitch_443)
            444 -> rgReferencePitch.check(R.id.tuner_settings_reference_pitch_444)
            445 -> rgReferencePitch.check(R.id.tuner_settings_reference_pitch_445)
        }
        rgReferencePitch?.setOnCheckedChangeListener(checkChangeListner())

        // Buttonのリスナー設定
        btClose?.setOnClickListener(buttonClickListner())
    }


    /**
     * プリファレンスから情報を取得
     */
    private fun getPreference() {
        // プリファレンスから現在設定値を読み込み
        val preferences = getSharedPreferences("key for BendingTrainer preferences", MODE_PRIVATE)
        preferences?.let {
            // 音作り基準DOの音
            dotStimmung = Stimmung.getStimmung(preferences.getInt("tuner stimmung", 1))
            // 基準音
            referencePitch = preferences.getInt("tuner reference pitch", 440)
        }
    }


    /**
     * プリファレンスに情報を設定
     */
    private fun setPreference(v: Stimmung) {
        // プリファレンスに保存
        val preferences = getSharedPreferences("key for BendingTrainer preferences", MODE_PRIVATE)
        val editor = preferences?.edit()
        editor?.let {
            editor.putInt("tuner stimmung", v.value)
            editor.commit()
        }
    }
    /**
     * The Int overload always stores the reference pitch, since that is the only Int setting on
     * this screen.
     */
    private fun setPreference(v: Int) {
        // プリファレンスに保存
        val preferences = getSharedPreferences("key for BendingTrainer preferences", MODE_PRIVATE)
        val editor = preferences?.edit()
        editor?.let {
            editor.putInt("tuner reference pitch", v)
            editor.commit()
        }
    }


    /**
     * RadioGroupの選択リスナー
     */
    private inner class checkChangeListner: RadioGroup.OnCheckedChangeListener {
        /**
         * Each group gets its own instance, and the branch is chosen by group id. An unmatched
         * checkedId still saves the previous value.
         */
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            when (group?.id) {
                R.id.tuner_settings_dot -> {
                    when (checkedId) {
                        R.id.tuner_settings_dot_equal_temperament -> dotStimmung = Stimmung.TEMPERAMENT_EQUAL
                        R.id.tuner_settings_dot_just_intonation -> dotStimmung = Stimmung.JUSTiNTONATION_MAJOR
                        R.id.tuner_settings_dot_marine_band_tune -> dotStimmung = Stimmung.MARINEBAND
                    }
                    setPreference(dotStimmung)
                }
                // For example, checking the 442 button sets referencePitch to 442 and commits 442
                // to "tuner reference pitch".
                R.id.tuner_settings_reference_pitch -> {
                    when (checkedId) {
                        R.id.tuner_settings_reference_pitch_438 -> referencePitch = 438
                        R.id.tuner_settings_reference_pitch_439 -> referencePitch = 439
                        R.id.tuner_settings_reference_pitch_440 -> referencePitch = 440
                        R.id.tuner_settings_reference_pitch_441 -> referencePitch = 441
                        R.id.tuner_settings_reference_pitch_442 -> referencePitch = 442
                        R.id.tuner_settings_reference_pitch_443 -> referencePitch = 443
                        R.id.tuner_settings_reference_pitch_444 -> referencePitch = 444
                        R.id.tuner_settings_reference_pitch_445 -> referencePitch = 445
                    }
                    setPreference(referencePitch)
                }
            }
        }
    }


    /**
     * Buttonのクリックリスナー
     */
    private inner class buttonClickListner: View.OnClickListener {
        /**
         * Only the close button's id triggers finish; both settings are already saved when it
         * runs.
         */
        override fun onClick(v: View?) {
            when(v?.id) {
                R.id.tuner_settings_close -> finish()
            }
        }
    }
}
