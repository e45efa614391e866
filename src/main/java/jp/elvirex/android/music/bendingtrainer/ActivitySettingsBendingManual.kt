/*
 * Lets the user pick the tuning system (Stimmung) and the dot volume for whichever trainer tab
 * opened this screen, and saves each choice at once to shared preferences. onCreate binds the
 * views and reads the calling tab from the Intent. onStart then loads that tab's saved values and
 * shows them in the widgets. The order matters: the tab must be known before preferences are read
 * or written, because it decides which pair of keys is used. If the tab is not one of the three
 * trainer tabs, nothing is read or saved and the field defaults stay in place.
 */
package jp.elvirex.android.music.bendingtrainer

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity

import jp.elvirex.android.music.bendingtrainer.enum_.Stimmung
import jp.elvirex.android.music.bendingtrainer.enum_.TabPage

/**
 * アクティビティ ベンディング設定画面
 *
 */
class ActivitySettingsBendingManual : AppCompatActivity() {
    private lateinit var btClose: Button
    private lateinit var rbStimmung: RadioGroup
    private lateinit var sbVolume: SeekBar

    // プリファレンスより参照する情報
    private var volume: Int = 0

    /**
     * Stays BENDING_TRAINER when the Intent carries no usable "ActivityCallFrom" extra, so the
     * bending keys are then the ones used.
     */
    private var activityCallFrom = TabPage.BENDING_TRAINER
    private var stimmung = Stimmung.TEMPERAMENT_EQUAL   // 各Trainerのパラメータ

    /**
     * onCreate(アクティビティの生成時に実行)
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // アクティビティのレイアウト設定
        setContentView(R.layout.activity_settings_bending_manual)

        // Viewを取得
        rbStimmung = findViewById<RadioGroup>(R.id.bending_settings_manual_stimmung)
        sbVolume = findViewById<SeekBar>(R.id.bending_settings_manual_volume)
        btClose = findViewById<Button>(R.id.bending_settings_manual_close)

        // Intentから情報を取得
        this.getIntentExtra()
    }


    /**
     * onStart(アクティビティのアクティブ化時に実行)
     */
    override fun onStart() {
        super.onStart()

        // プリファレンスより情報取得
        this.getPreference()

        // 取得した情報をもとに画面表示
        this.setScreenItems()
    }


    /**
     * Intentにセットされた情報を受け取り
     */
    private fun getIntentExtra() {
        val i = intent.getSerializableExtra("ActivityCallFrom")
        // A missing extra (null) or a value of another type fails this check and keeps the default
        // tab.
        if (i is TabPage) {
            activityCallFrom = i
        }
    }


    /**
     * 画面表示項目をセット
     */
    private fun setScreenItems() {
        // Radio buttons are checked before the listener is attached, so showing the saved value
        // does not write it back. A Stimmung outside these three leaves no button checked.
        when (stimmung) {
            Stimmung.TEMPERAMENT_EQUAL -> rbStimmung.check(R.id.bending_settings_manual_equal_temperament)
            Stimmung.MARINEBAND -> rbStimmung.check(R.id.bending_settings_manual_marine_band_tune)
            Stimmung.JUSTiNTONATION_MAJOR -> rbStimmung.check(R.id.bending_settings_manual_just_intonation)
            else -> {}
        }

        // RadioGroupの選択リスナー
        rbStimmung.setOnCheckedChangeListener(checkChangeListner())

        // SeekBarの設定
        sbVolume.progress = volume
        sbVolume.max = 100
        // onStart runs again each time the screen returns, so these listeners are replaced on
        // every start and the widgets are refreshed from preferences.
        sbVolume.setOnSeekBarChangeListener(seekBarChangeListner())

        // Buttonのリスナー設定
        btClose.setOnClickListener(buttonClickListner())
    }


    /**
     * プリファレンスから情報を取得
     */
    private fun getPreference() {
        // プリファレンスから現在設定値を読み込み
        val preferences = getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
        preferences?.let {
            // 呼び出し元ごとの音律と音量
            when (activityCallFrom) {
                // Each tab has its own pair of keys; when a key is absent, the stimmung defaults
                // to getStimmung(0) and the volume to 30.
                TabPage.BENDING_TRAINER -> {
                    stimmung = Stimmung.getStimmung(preferences.getInt("bending stimmung", 0))
                    volume = preferences.getInt("bending dot volume", 30)
                }
                TabPage.HALF_VALVED_BENDING_TRAINER -> {
                    stimmung = Stimmung.getStimmung(preferences.getInt("half stimmung", 0))
                    volume = preferences.getInt("half dot volume", 30)
                }
                TabPage.OVER_BENDING_TRAINER -> {
                    stimmung = Stimmung.getStimmung(preferences.getInt("over stimmung", 0))
                    volume = preferences.getInt("over dot volume", 30)
                }
                else -> {}
            }
        }
    }


    /**
     * プリファレンスに情報を設定
     */
    private fun setPreference(v: Stimmung) {
        // プリファレンスに保存
        val preferences = getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
        val editor = preferences?.edit()
        editor?.let {
            when (activityCallFrom) {
                TabPage.BENDING_TRAINER -> editor.putInt("bending stimmung", v.value)
                TabPage.HALF_VALVED_BENDING_TRAINER -> editor.putInt("half stimmung", v.value)
                TabPage.OVER_BENDING_TRAINER -> editor.putInt("over stimmung", v.value)
                else -> {}
            }
            // commit writes synchronously, so the value is stored before the screen can be closed.
            editor.commit()
        }
    }
    /**
     * Overload picked by argument type: an Int is saved as the calling tab's volume, while a
     * Stimmung goes to the function above.
     */
    private fun setPreference(v: Int) {
        // プリファレンスに保存
        val preferences = getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
        val editor = preferences?.edit()
        editor?.let {
            when (activityCallFrom) {
                TabPage.BENDING_TRAINER -> editor.putInt("bending dot volume", v)
                TabPage.HALF_VALVED_BENDING_TRAINER -> editor.putInt("half dot volume", v)
                TabPage.OVER_BENDING_TRAINER -> editor.putInt("over dot volume", v)
                else -> {}
            }
            editor.commit()
        }
    }


    /**
     * RadioGroupの選択リスナー
     */
    private inner class checkChangeListner: RadioGroup.OnCheckedChangeListener {
        /**
         * Only the stimmung group is handled. An unknown checkedId leaves stimmung unchanged, but
         * the current value is still saved.
         */
        override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
            when (group?.id) {
                R.id.bending_settings_manual_stimmung -> {
                    when (checkedId) {
                        R.id.bending_settings_manual_equal_temperament -> stimmung = Stimmung.TEMPERAMENT_EQUAL
                        R.id.bending_settings_manual_just_intonation -> stimmung = Stimmung.JUSTiNTONATION_MAJOR
                        R.id.bending_settings_manual_marine_band_tune -> stimmung = Stimmung.MARINEBAND
                    }
                    setPreference(stimmung)
                }
            }
        }
    }


    /**
     * seekBarのリスナー
     */
    private inner class seekBarChangeListner: SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // The value is tracked on every change but saved only when a touch drag ends. A change
            // that does not end a touch is not saved by this listener.
            volume = progress
        }
        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            setPreference(volume)
        }
        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }
    }


    /**
     * Buttonのクリックリスナー
     */
    private inner class buttonClickListner: View.OnClickListener {
        override fun onClick(v: View?) {
            when(v?.id) {
                // Closing needs no save step, because each change has already been committed.
                R.id.bending_settings_manual_close -> finish()
            }
        }
    }
}
