/*
 * Runs a harmonica bending trainer screen: a row of ten hole marks, a vertical gauge with note
 * labels, and a dot whose vertical offset shows how far a pitch sits from a target note. Pitch and
 * amplitude floats arrive from a Pd patch through PdListenerAdapter, are smoothed, and reach
 * pitchFunction and amplitudeFunction on the UI thread. In manual mode the user picks a hole, and
 * the dot either follows the detected pitch or, while a finger drags it, drives the Pd tone
 * generator. In auto mode the harmonica model finds the channel being bent and the labels and
 * marks follow it. Hole, mode, gauge offset and harmonica key persist in shared preferences
 * between onResume and onStop.
 */
package jp.elvirex.android.music.bendingtrainer.ui.bending

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import jp.elvirex.android.music.bendingtrainer.ActivityMetronome
import jp.elvirex.android.music.bendingtrainer.ActivitySettingsBendingAuto
import jp.elvirex.android.music.bendingtrainer.ActivitySettingsBendingManual
import jp.elvirex.android.music.bendingtrainer.R
import jp.elvirex.android.music.bendingtrainer.db.DaoHarmonicaDb
import jp.elvirex.android.music.bendingtrainer.db.DatabaseOpenHelper
import jp.elvirex.android.music.bendingtrainer.enum_.Breath
import jp.elvirex.android.music.bendingtrainer.enum_.Note
import jp.elvirex.android.music.bendingtrainer.enum_.Stimmung
import jp.elvirex.android.music.bendingtrainer.enum_.TabPage
import jp.elvirex.android.music.bendingtrainer.model.Channel
import jp.elvirex.android.music.bendingtrainer.model.Harmonica
import jp.elvirex.android.music.bendingtrainer.model.MovingAverage
import jp.elvirex.android.music.bendingtrainer.model.MovingMedian
import jp.elvirex.android.music.bendingtrainer.model.MovingSerial

import kotlin.math.log2
import kotlin.math.pow

import org.puredata.core.PdBase
import org.puredata.core.PdListener

/**
 * Also serves as the touch listener of the touch pad. All view fields are lateinit or null-filled
 * arrays, so no method that touches views may run before onCreateView.
 */
class BendingFragment : Fragment(), View.OnTouchListener {

    // 親ActivityとのListener
    private var bendingFragmentListener: BendingFragmentListener? = null
    fun getBendingFragmentListener(): BendingFragmentListener? {
        return bendingFragmentListener
    }

    fun setBendingFragmentListener(bendingFragmentListener: BendingFragmentListener?) {
        this.bendingFragmentListener = bendingFragmentListener
    }


    // PdListenerの保存用
    private var listenerPitch: PdListener? = null
    /**
     * Each listener instance is kept in a field because removePdListener must unregister the same
     * objects that addPdListener registered.
     */
    private var listenerAmplitude: PdListener? = null
    private var listenerMetronomeBeat: PdListener? = null
    private var listenerMetronomeAccent: PdListener? = null

    /**************************************************
     *  メンバ変数
     *************************************************/

    // サウンドゲーン時のオフセット、タッチした座標のLに対してDotの位置のオフセット値(up値)
    private var dotGap:Float = 0f

    private lateinit var ibMetronome: ImageButton

    /**
     * Target alpha of the last dot fade, used as the start value of the next one so fades chain
     * without jumping.
     */
    private var beforeAlphaDot: Float = 0f
    private lateinit var ibSettings : ImageButton

    // タッチ位置
    private var touchGaugeY: Float = 0f

    // ゲージの移動前位置
    private var posGaugeY: Float = 0f

    // Switch保存用
    private lateinit var swMode : Switch

    // 統計関数を使用
    private val movingMedianPitch = MovingMedian(11)
    /**
     * Applied to the output of movingMedianPitch in pitchFunction; both objects carry state across
     * calls for as long as the fragment lives.
     */
    private val movingAveragePitch = MovingAverage(8)
    /**
     * Used only in auto mode, where its result and not the raw detected hole decides which channel
     * is shown.
     */
    private var movingSerialHoleNo = MovingSerial(3)
    /**
     * Last capped pitch distance given to dotMoving, in semitone units from -1 to 4; it is the
     * start value of the next dot animation.
     */
    private var yRate: Float = 0f
    /**
     * Height of the gauge base frame in pixels, refreshed on every global layout pass; it stays 0
     * until the first layout, and one fifth of it is the distance of one semitone.
     */
    private var heightBase : Float = 0f
    /**
     * Smoothed amplitude; pitchFunction treats values above 60 as a played note in auto mode.
     */
    private var amplitude: Float = 0f
    private var movingAverageAmp = MovingAverage(8)
    /**
     * Channel whose labels and mark are shown in auto mode; null means nothing is shown, and the
     * next detected channel then fades in without a fade-out.
     */
    private var oldTargetChannel: Channel? = null

    fun getMovingMedianPitch(): MovingMedian {
        return movingMedianPitch
    }

    fun getMovingAveragePitch(): MovingAverage {
        return movingAveragePitch
    }

    fun getOldTargetChannel(): Channel? {
        return oldTargetChannel
    }

    fun setOldTargetChannel(oldTargetChannel: Channel?) {
        this.oldTargetChannel = oldTargetChannel
    }

    fun getMovingSerialHoleNo(): MovingSerial {
        return movingSerialHoleNo
    }

    fun setMovingSerialHoleNo(movingSerialHoleNo: MovingSerial) {
        this.movingSerialHoleNo = movingSerialHoleNo
    }

    fun getYRate(): Float {
        return yRate
    }

    fun setYRate(yRate: Float) {
        this.yRate = yRate
    }

    fun getHeightBase(): Float {
        return heightBase
    }

    fun setHeightBase(heightBase: Float) {
        this.heightBase = heightBase
    }

    fun getAmplitude(): Float {
        return amplitude
    }

    fun setAmplitude(amplitude: Float) {
        this.amplitude = amplitude
    }

    fun getMovingAverageAmp(): MovingAverage {
        return movingAverageAmp
    }

    fun setMovingAverageAmp(movingAverageAmp: MovingAverage) {
        this.movingAverageAmp = movingAverageAmp
    }

    fun getBeforeAlphaDot(): Float {
        return beforeAlphaDot
    }

    fun setBeforeAlphaDot(beforeAlphaDot: Float) {
        this.beforeAlphaDot = beforeAlphaDot
    }

    /**************************************************
     *  メンバ変数 — image, textview etc
     *************************************************/
    private lateinit var ivDot : ImageView

    // タッチイベント受け取り
    private lateinit var vwTouchPad: View

    // ゲージの移動、位置保存用
    internal lateinit var clGauge: ConstraintLayout
    /**
     * Holds the gauge picture chosen by Harmonica.bendingGaugeImage for the current stimmung and
     * hole.
     */
    internal lateinit var ivGauge: ImageView

    // 背景、穴ボタン、ホーン画像
    private val tvNote: Array<TextView?> = arrayOfNulls(4)
    /**
     * Its entries follow the order of harmonicas, so a spinner position is also an index into that
     * list.
     */
    private lateinit var spHarmonicaName : Spinner

    /**
     * Indexed by hole number 0 to 9; only one of ivHoleBlow or ivHoleDraw is meant to be visible
     * per hole.
     */
    internal val ivHoleBlow: Array<ImageView?> = arrayOfNulls(10)
    internal val ivHoleDraw: Array<ImageView?> = arrayOfNulls(10)
    /**
     * Hole buttons are enabled only in manual mode and are shown at alpha 0.5 when enabled and 0
     * when disabled.
     */
    private val btHole: Array<Button?> = arrayOfNulls(10)

    private lateinit var tvStimmung: TextView

    // metronome LED
    private lateinit var ivMetoronomeLedBeat : ImageView
    private lateinit var ivMetoronomeLedAccent : ImageView

    /**************************************************
     *  メンバ変数 — 共有プリファレンス保存
     *************************************************/
    private var selectedHoleNo: Int = 0

    // targetMidi保存
    internal var targetMidiNo: Int = 0

    // 音量
    private var volume: Int = 0

    /**************************************************
     *  共有プレファレンスに保存
     *************************************************/
    private var isManualMode: Boolean = true

    /**
     * Reference pitch in Hz for auto mode; calcReferencePitchOffset turns it into
     * refPitchOffsetAuto, which is added to every detected pitch.
     */
    private var referencePitchAuto: Int = 440
    private var refPitchOffsetAuto : Float = 0f
    /**
     * Selects the gauge image and the label text; read from preferences in getPreference.
     */
    internal var stimmung: Stimmung = Stimmung.JUSTiNTONATION_MAJOR

    // カレントハーモニカ管理
    private var harmonicas: List<Harmonica> = emptyList()
    /**
     * Index into harmonicas; several methods read harmonicas[selectedHarmonicaIndex], so the list
     * must not be empty when they run.
     */
    private var selectedHarmonicaIndex : Int = 0

    // タッチ位置候補エリア
    private var inDotArea : Boolean = false
    /**
     * inDotArea and inGaugeArea record which drag the current gesture is; at most one is true, and
     * inDotArea also makes PdListenerAdapter drop analysis results.
     */
    private var inGaugeArea : Boolean = false


    /**************************************************
     *  Fragmentライフサイクルメソッド
     *************************************************/

    override fun onAttach(context: Context) {
        // The host must implement BendingFragmentListener, because addPdListener and
        // removePdListener get the Pd dispatcher through it.
        super.onAttach(context)
        // Listener登録
        bendingFragmentListener = if (context is BendingFragmentListener) {
            context
        } else {
            // Attaching to a host that lacks the interface fails at once instead of later when the
            // dispatcher is needed.
            throw ClassCastException("$context must implement BendingFragmentListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Binds views, loads the harmonica list from the database and fills the spinner; preference
     * values are not applied here but in onResume.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_bending, container, false)

        // ***** 各item参照
        val flGaugeBase : FrameLayout = view.findViewById(R.id.bending_gauge_base)
        // Registered rather than read at once because the frame has height 0 until it is laid out;
        // the listener stays registered and updates heightBase after every layout.
        flGaugeBase.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // Tone and dot math divides by heightBase / 5, so until this has run those values
                // are not finite.
                heightBase = flGaugeBase.height.toFloat()
            }
        })

        tvStimmung = view.findViewById(R.id.bending_stimmung)

        // metronome LED
        ivMetoronomeLedBeat = view.findViewById(R.id.bending_metronome_led_beat)
        ivMetoronomeLedAccent = view.findViewById(R.id.bending_metronome_led_accent)

        vwTouchPad = view.findViewById(R.id.bending_touch_pad)
        ivDot = view.findViewById(R.id.bending_dot)

        clGauge = view.findViewById(R.id.bending_gauge)
        ivGauge = view.findViewById(R.id.bending_gauge_image)

        // 背景、穴ボタン、ホーン画像
        tvNote[0] = view.findViewById(R.id.bending_note_0)
        tvNote[1] = view.findViewById(R.id.bending_note_1)
        tvNote[2] = view.findViewById(R.id.bending_note_2)
        tvNote[3] = view.findViewById(R.id.bending_note_3)

        spHarmonicaName = view.findViewById(R.id.bending_harmonica_name)

        ivHoleBlow[0] = view.findViewById(R.id.bending_blow_0)
        ivHoleBlow[1] = view.findViewById(R.id.bending_blow_1)
        ivHoleBlow[2] = view.findViewById(R.id.bending_blow_2)
        ivHoleBlow[3] = view.findViewById(R.id.bending_blow_3)
        ivHoleBlow[4] = view.findViewById(R.id.bending_blow_4)
        ivHoleBlow[5] = view.findViewById(R.id.bending_blow_5)
        ivHoleBlow[6] = view.findViewById(R.id.bending_blow_6)
        ivHoleBlow[7] = view.findViewById(R.id.bending_blow_7)
        ivHoleBlow[8] = view.findViewById(R.id.bending_blow_8)
        ivHoleBlow[9] = view.findViewById(R.id.bending_blow_9)

        ivHoleDraw[0] = view.findViewById(R.id.bending_draw_0)
        ivHoleDraw[1] = view.findViewById(R.id.bending_draw_1)
        ivHoleDraw[2] = view.findViewById(R.id.bending_draw_2)
        ivHoleDraw[3] = view.findViewById(R.id.bending_draw_3)
        ivHoleDraw[4] = view.findViewById(R.id.bending_draw_4)
        ivHoleDraw[5] = view.findViewById(R.id.bending_draw_5)
        ivHoleDraw[6] = view.findViewById(R.id.bending_draw_6)
        ivHoleDraw[7] = view.findViewById(R.id.bending_draw_7)
        ivHoleDraw[8] = view.findViewById(R.id.bending_draw_8)
        ivHoleDraw[9] = view.findViewById(R.id.bending_draw_9)

        btHole[0]= view.findViewById(R.id.bending_button_channel_0)
        btHole[1]= view.findViewById(R.id.bending_button_channel_1)
        btHole[2]= view.findViewById(R.id.bending_button_channel_2)
        btHole[3]= view.findViewById(R.id.bending_button_channel_3)
        btHole[4]= view.findViewById(R.id.bending_button_channel_4)
        btHole[5]= view.findViewById(R.id.bending_button_channel_5)
        btHole[6]= view.findViewById(R.id.bending_button_channel_6)
        btHole[7]= view.findViewById(R.id.bending_button_channel_7)
        btHole[8]= view.findViewById(R.id.bending_button_channel_8)
        btHole[9]= view.findViewById(R.id.bending_button_channel_9)

        ibSettings = view.findViewById(R.id.bending_button_settings)
        ibMetronome = view.findViewById(R.id.bending_button_metronome)
        swMode = view.findViewById(R.id.bending_switch_mode)

        // ***** listener登録
        vwTouchPad.setOnTouchListener(this)

        //　spinner初期化、利用可能なハーモニカを取得
        getAllHarmonicas()

        // Spinner labels are the harmonica names in list order, which keeps spinner positions and
        // harmonicas indices aligned.
        val harmonicaNameList = mutableListOf<String>()
        for (harmonica in harmonicas) {
            harmonicaNameList.add(harmonica.name)
        }

        // spinner
        val spinnerAdapter = ArrayAdapter(
            activity?.applicationContext!!,
            R.layout.spinner_harmonica_name,
            harmonicaNameList
        )
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_harmonica_name_dropdown)
        // No selection listener is set yet; onResume sets it after the stored selection is
        // applied.
        spHarmonicaName.adapter= spinnerAdapter

        // ボタンClickListnerを取り込む
        for (button in btHole) {
            // Each button gets its own listener instance; onClick tells them apart by view id.
            button?.setOnClickListener(buttonClickListner())
        }

        ibSettings.setOnClickListener(buttonClickListner())

        ibMetronome.setOnClickListener(buttonClickListner())

        // switch
        swMode.setOnCheckedChangeListener(switchCheckedChangeListner())

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Every start of the fragment sends a stop to the metronome and records it as not playing.
     */
    override fun onStart() {
        super.onStart()

        // metronome stop 開始
        sendPdMetronomeStart(false)
    }

    /**
     * The order matters: preferences must be read before getHarmonica and screenItemStettings use
     * them, and getHarmonica relies on harmonicas loaded in onCreateView.
     */
    override fun onResume() {
        super.onResume()

        // Pd results only reach this fragment between onResume and onPause.
        addPdListener()
        getPreference()

        // Recomputed on every resume because the settings screen may have changed the stored
        // reference pitch.
        refPitchOffsetAuto = calcReferencePitchOffset(referencePitchAuto)

        // Picks selectedHarmonicaIndex from the stored key id before screenItemStettings selects
        // it in the spinner.
        getHarmonica()
        toneGeneratorVolume(volume)
        // Redraws every mode-dependent view from the values just read.
        screenItemStettings()
        // Set here, not in onCreateView: the tab's enter animation lays the spinner out before
        // onResume, and that first selection (position 0) would overwrite the stored key and mode.
        spHarmonicaName.onItemSelectedListener = spinnerItemSelectedListener()
    }

    override fun onPause() {
        super.onPause()

        // Unregisters the listener objects created in onResume, so Pd output no longer reaches a
        // paused fragment.
        removePdListener()
    }

    override fun onStop() {
        super.onStop()

        // Only the gauge offset is saved here; hole, mode and key are saved when they change.
        setPreference(posGaugeY)
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onDetach() {
        super.onDetach()
    }


    /**************************************************
     * SQLite、しステムプリファレンス操作メソッド
     *************************************************/
    private fun getAllHarmonicas() {
        // With no activity the helper is null, no query runs and harmonicas keeps its previous
        // value.
        val helper = activity?.applicationContext?.let { DatabaseOpenHelper(it) }
        val db = helper?.readableDatabase

        // dao.getAllHarmonica() decides the list order, which both the spinner and
        // selectedHarmonicaIndex depend on.
        if (db != null) {
            val dao = DaoHarmonicaDb(db)
            this.harmonicas = dao.getAllHarmonica()
        }
        // The helper is closed right after the read; the list itself is kept in harmonicas.
        helper?.close()
    }

    /**
     * Resolves the stored key id to an index in harmonicas, falling back to the harmonica named
     * "C" when the id matches none.
     */
    private fun getHarmonica() {
        // key idを取得

        val preference = activity?.getSharedPreferences("key for BendingTrainer preferences",
            Context.MODE_PRIVATE)

        var isMatch = false

        if (preference != null) {
            // When no key id is stored, 8 is used as the id to look for.
            val keyId = preference.getInt("bending harmonica key id", 8)
            // The loop does not stop at the first match, so with duplicate key ids the last
            // matching index wins.
            for ((index, element) in harmonicas.withIndex()) {
                if (element.keyId == keyId) {
                    selectedHarmonicaIndex = index
                    isMatch = true
                }
            }
        }
        // 一致しなければ、C調を設定
        if (!isMatch) {
            // If neither the key id nor the name "C" matches, selectedHarmonicaIndex keeps
            // whatever value it had.
            for ((index, element) in harmonicas.withIndex()) {
                if (element.name == "C") {
                    selectedHarmonicaIndex = index
                }
            }
        }
    }

    /**
     * Called from the spinner listener; onResume reads the value back through getHarmonica.
     */
    private fun setHarmonica(keyId: Int) {
        val preference = activity?.getSharedPreferences("key for BendingTrainer preferences",
            Context.MODE_PRIVATE)

        val editor = preference?.edit()

        if (editor != null) {
            editor.putInt("bending harmonica key id", keyId)
            // commit writes synchronously on the calling thread, here the UI thread.
            editor.commit()
        }
    }

    /**
     * Each value falls back to its default when the key is absent; a missing mode means manual and
     * a missing volume means 30.
     */
    private fun getPreference() {
        val preferences = activity?.getSharedPreferences("key for BendingTrainer preferences",
            Context.MODE_PRIVATE)
        if (preferences != null) {
            selectedHoleNo = preferences.getInt("bending hole no", 0)
            isManualMode = preferences.getBoolean("bending is manual mode", true)
            referencePitchAuto = preferences.getInt("bending reference pitch auto", 440)
            stimmung = Stimmung.getStimmung(preferences.getInt("bending stimmung", 0))
            posGaugeY = preferences.getFloat("bending position gauge", 0f)
            volume = preferences.getInt("bending dot volume", 30)
        }
    }

    /**
     * Updates selectedHoleNo as well as the stored value, so callers that need the old hole must
     * read it before calling this.
     */
    private fun setPreference(holeNo: Int) {

        selectedHoleNo = holeNo

        val preference = activity?.getSharedPreferences("key for BendingTrainer preferences",
            Context.MODE_PRIVATE)
        val editor = preference?.edit()

        if (editor != null) {
            editor.putInt("bending hole no", holeNo)
            editor.commit()
        }
    }

    /**
     * Also updates isManualMode, which onTouch and pitchFunction read on every event.
     */
    private fun setPreference(isManual: Boolean) {
        isManualMode = isManual

        val preference = activity?.getSharedPreferences("key for BendingTrainer preferences",
            Context.MODE_PRIVATE)
        val editor = preference?.edit()

        if (editor != null) {
            editor.putBoolean("bending is manual mode", isManual)
            editor.commit()
        }
    }

    /**
     * Only called from onStop; the gauge offset is otherwise kept in posGaugeY alone.
     */
    private fun setPreference(pos: Float) {
        val preference = activity?.getSharedPreferences("key for BendingTrainer preferences",
            Context.MODE_PRIVATE)
        val editor = preference?.edit()

        if (editor != null) {
            editor.putFloat("bending position gauge", pos)
            editor.commit()
        }
    }

    /**************************************************
     * イベントレスポンス　— タッチパッド
     *************************************************/
    // ディスプレイタッチイベント
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // モード別イベント対応
        if (v != null && v.id == R.id.bending_touch_pad && isManualMode) {
            // タッチパッドのサイズを動的に取得
            val width = vwTouchPad.width.toFloat()
            // Width and height are read on every event, so the areas follow the pad's current
            // size.
            val height = vwTouchPad.height.toFloat()
            // Dot操作エリア(横方向の中央部)
            val dotArea = (0.359375f * width)..(width * 0.640625f)

            // A null event gives null coordinates and the event is ignored, but true is still
            // returned.
            val x :Float? = event?.x
            val y :Float? = event?.y
            // Events are handled only in manual mode; in auto mode the pad consumes touches
            // without acting on them.
            if (x != null && y != null) {
                // Any event whose x lies outside the pad width is ignored entirely; for a 640 px
                // pad the dot band is x 230 to 410 and the rest is gauge area.
                if (x in 0f..width) {
                    // ACTION_DOWN decides the gesture type: a press in the centre band drags the
                    // dot and plays a tone, a press elsewhere drags the gauge.
                    if (event?.action == MotionEvent.ACTION_DOWN) {
                        // タッチ位置がDot移動、Yガイド動作か
                        if (x in dotArea) {
                            // Setting inDotArea also stops PdListenerAdapter from moving the dot
                            // while the finger controls it.
                            inDotArea = true
                            inGaugeArea = false

                            // pitch bend動作開始
                            startToneGenerator(y)
                            // 初期位置はタッチの位置(タップ)
                            moveDot(y)
                            dotApprearing(1f)
                        } else {
                            // touchGaugeY is the reference for the first moveGauge delta, so the
                            // gauge does not jump on the first move.
                            inDotArea = false
                            inGaugeArea = true

                            // gauge移動開始
                            touchGaugeY = y
                        }
                    } else if (event?.action == MotionEvent.ACTION_MOVE) {
                        // Moves that follow a down event outside the pad have neither flag set and
                        // do nothing.
                        if (inDotArea || inGaugeArea) {
                            if (inDotArea) {
                                // タッチ位置がDot移動、Yガイド動作か
                                if (x in dotArea) {
                                    // Leaving the pad vertically ends the dot drag and silences
                                    // the tone; leaving the band sideways turns it into a gauge
                                    // drag.
                                    if (y in 0f..height) {
                                        changeToneGenerator(y)
                                        moveDot(y)
                                    } else {
                                        // Both flags are cleared, so further moves in this gesture
                                        // are ignored.
                                        dotApprearing(0f)
                                        inDotArea = false
                                        inGaugeArea = false

                                        stopToneGenerator()
                                    }
                                } else { // gaugeに移行
                                    // touchGaugeY is reset to the current y, so the moveGauge call
                                    // right after this sees a delta of 0.
                                    dotApprearing(0f)
                                    inDotArea = false
                                    inGaugeArea = true
                                    touchGaugeY = y

                                    stopToneGenerator()
                                }
                            }

                            // gauge対応
                            if (inGaugeArea) {
                                // Applies only the distance moved since the previous event,
                                // because moveGauge stores y back into touchGaugeY.
                                moveGauge(y)
                            } else if (y in 0f..height) { // Gaugeがダメならば dotArea対応
                                // A move that isn't a gauge drag keeps the dot drag, unless it has
                                // just left the pad vertically.
                                inDotArea = true
                            }
                        }
                    } else if (event?.action == MotionEvent.ACTION_UP ||
                        event?.action == MotionEvent.ACTION_CANCEL) {
                        // The tone is stopped only if the gesture still owned the dot; gauge drags
                        // have nothing to stop.
                        if (inDotArea) {
                            stopToneGenerator()
                            dotApprearing(0f)
                        }

                        // Clearing inDotArea lets Pd pitch and amplitude updates move the dot
                        // again.
                        inDotArea = false
                        inGaugeArea = false
                    }
                }
            }
        }
        // Always consuming the event keeps the move and up events of the gesture coming to this
        // listener.
        return true
    }

    /**
     * Moves the dot to the touch position shifted up by dotGap, clamped to the gauge's range;
     * posDotY is the start point of each animation.
     */
    private fun moveDot(move: Float) {
        var movePos = move - dotGap
        // The limits are a fifth of the gauge height above and four fifths below; for a 500 px
        // gauge movePos stays within -100 to 400.
        if (movePos <= clGauge.height/5f*(-1f)) movePos = clGauge.height/5f*(-1f)
        if (movePos >= clGauge.height/5f*4) movePos = clGauge.height/5f*4

        // animation
        val values: ValueAnimator = ValueAnimator.ofFloat(posDotY, movePos)
        // Each touch event starts a new 500 ms animation from the previous target, so fast drags
        // chain several animators.
        values.setDuration(500)
        values.start()
        values.addUpdateListener { animator -> ivDot.setTranslationY(animator.getAnimatedValue() as Float) }

        // The target is stored, not the animated value, so the next animation starts where this
        // one is headed.
        posDotY = movePos
    }

    /**
     * Last dot target set by moveDot; dotMoving keeps its own position in yRate.
     */
    private var posDotY: Float = 0f

    fun getTouchGaugeY(): Float {
        return touchGaugeY
    }

    fun setTouchGaugeY(touchGaugeY: Float) {
        this.touchGaugeY = touchGaugeY
    }

    /**
     * Applies the finger's vertical movement to the gauge offset and clamps it to plus or minus a
     * tenth of the gauge height.
     */
    private fun moveGauge(move: Float) {
        val diff = move - touchGaugeY

        // Example: touchGaugeY 300 and move 320 add 20 to posGaugeY.
        posGaugeY += diff
        // For a 500 px gauge the offset stays within -50 to 50.
        val upLimit = clGauge.height/5f*(-0.5f)
        val downLimit = clGauge.height/5f*0.5f

        if (posGaugeY <= upLimit) posGaugeY = upLimit
        if (posGaugeY >= downLimit) posGaugeY = downLimit

        // posGaugeY is only applied here; onStop persists it and screenItemStettings reapplies it.
        clGauge.setTranslationY(posGaugeY)

        // Storing the current y makes the next call add only the new movement.
        touchGaugeY = move
    }

    /**
     * Converts a touch y into a fractional MIDI number, where every heightBase / 5 pixels below
     * the dotGap line is one semitone lower than targetMidiNo.
     */
    private fun startToneGenerator(move: Float) {
        val movePos = move - dotGap
        // Example: targetMidiNo 62, dotGap 117, heightBase 500, y 317 gives movePos 200, 200 / 100
        // = 2, so midi 60; this value is not clamped like the dot's position.
        val midi = targetMidiNo + (movePos/(heightBase/5f))*(-1f)
        toneGeneratorFrequencyOn(midi)
    }

    /**
     * Same mapping as startToneGenerator, but sent as a frequency change to the tone already
     * playing.
     */
    private fun changeToneGenerator(move: Float) {
        val movePos = move - dotGap
        val midi = targetMidiNo + (movePos/(heightBase/5f))*(-1f)
        toneGeneratorFrequencyChange(midi)
    }

    /**
     * Sends the off bang; the touch handler calls it when a dot drag ends or turns into a gauge
     * drag.
     */
    private fun stopToneGenerator() {
        toneGeneratorOff()
    }

    /**************************************************
     * イベントレスポンス — スイッチ
     *************************************************/
    private fun screenItemStettings() {
        // Calling this from the spinner listener with the just-selected position leaves the
        // selection unchanged.
        spHarmonicaName.setSelection(selectedHarmonicaIndex)

        // The dot starts hidden; Pd amplitude or a touch fades it in.
        ivDot.alpha = 0f

        setStimmungLabel(isManualMode)
        setHoleButtons(isManualMode, false)

        // Setting isChecked fires the switch listener when the value changes, which repeats the
        // mode display with animation and stores the mode again.
        swMode.isChecked = isManualMode

        if (isManualMode) {
            // Manual mode shows the selected hole's labels, gauge and mark without animation; -1
            // means no hole to fade out.
            setNoteNameManual(harmonicas[selectedHarmonicaIndex], selectedHoleNo, false)
            setChanelMark(-1, selectedHoleNo, false)
        }
        else {
            // Auto mode discards any stored gauge offset before it is applied below.
            posGaugeY = 0f
            dismissNoteNameManual(selectedHoleNo, false)

            setChanelMark(-1, -1, false)
        }

        // Reapplies the gauge offset that onStop saved and getPreference read.
        clGauge.translationY = posGaugeY

        // dotGap depends on the gauge's laid-out height; for a 500 px gauge it is 100 × 1.17 = 117
        // px, and it is 0 if the gauge has no height yet.
        dotGap = clGauge.height/5f*(1.17f)
    }

    /**
     * Enables or disables all hole buttons together and sets their alpha between 0 and 0.5, with a
     * 300 ms fade when isAnimated is true.
     */
    private fun setHoleButtons(isEnable: Boolean, isAnimated: Boolean) {
        // clickabilityの設定
        for (button in btHole) {
            // Null entries are skipped, so a missing button id in the layout does not break the
            // loop.
            button?.setEnabled(isEnable)
        }

        // αの切替え
        if (isAnimated) {
            // A fade always starts from its end value of the other state, not from the button's
            // current alpha.
            if (isEnable) { // fade in
                for (button in btHole) {
                    val values: ValueAnimator = ValueAnimator.ofFloat(0.0f, 0.5f)
                    values.setDuration(300)
                    values.start()
                    values.addUpdateListener { animator ->
                        button?.alpha = animator.animatedValue as Float
                    }
                }
            }
            else { // fade out
                for (button in btHole) {
                    val values: ValueAnimator = ValueAnimator.ofFloat(0.5f, 0f)
                    values.setDuration(300)
                    values.start()
                    values.addUpdateListener { animator ->
                        button?.alpha = animator.animatedValue as Float
                    }
                }
            }
        }
        else {
            if (isEnable) { // fade in
                for (button in btHole) {
                    // 0.5 is the enabled alpha; the animated branch ends on the same value.
                    button?.alpha = 0.5f
                }
            }
            else { // fade out
                for (button in btHole) {
                    button?.alpha = 0f
                }
            }
        }
    }

    /**
     * Manual mode shows only the stimmung label; auto mode adds "/A" and the reference pitch, so
     * 442 shows as the label followed by "/A442".
     */
    private fun setStimmungLabel(isManual: Boolean) {
        if (isManual) {
            tvStimmung.text = stimmung.displayLabel(resources)
        }
        else {
            // referencePitchAuto must already be read from preferences, which onResume does before
            // screenItemStettings.
            tvStimmung.text = stimmung.displayLabel(resources) + "/A" + referencePitchAuto.toString()
        }
    }

    /**
     * Sets targetMidiNo from the hole and fills the four labels with that note and the three
     * semitones below it, then shows them and the gauge.
     */
    private fun setNoteNameManual(harmonica: Harmonica, holeNo: Int,
                                  isAnimated: Boolean) {
        // 表示ノート、gaugeの設定
        val midiNoList = if (holeNo < 6) harmonica.midiNoDraw else harmonica.midiNoBlow
        // Holes 0 to 5 take their target from the draw list and holes 6 to 9 from the blow list;
        // setChanelMark makes the same split.
        targetMidiNo = midiNoList[holeNo]
        // Each label gets its own final alpha from Harmonica.alphaDrawingLabels for this hole.
        val alphas = Harmonica.alphaDrawingLabels(holeNo)
        // Example: targetMidiNo 62 labels the views with the notes of 62, 61, 60 and 59, in index
        // order.
        tvNote.forEachIndexed { index, textView ->
            textView?.alpha = 0f
            textView?.text = Note.getNote(targetMidiNo - index).label()
        }
        // Labels and gauge are set to 0 first, so the fade-ins below start from a known state.
        ivGauge.alpha = 0f
        // The gauge image depends on both stimmung and hole, so it changes when either changes.
        ivGauge.setImageResource(Harmonica.bendingGaugeImage(stimmung, holeNo))
        // Animated fades last 300 ms; labels fade to their per-hole alpha and the gauge to full
        // alpha.
        if (isAnimated) { // アニメーション付き
            tvNote.forEachIndexed { index, textView ->
                val values: ValueAnimator = ValueAnimator.ofFloat(0.0f, alphas[index])
                values.setDuration(300)
                values.start()
                values.addUpdateListener { animator ->
                    textView?.alpha = animator.animatedValue as Float
                }
            }
            val values: ValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
            values.setDuration(300)
            values.start()
            values.addUpdateListener { animator ->
                ivGauge.setAlpha(
                    animator.animatedValue as Float
                )
            }
        } else { // アニメーションなし
            // Without animation the final alphas are set at once, which is what onResume uses.
            tvNote.forEachIndexed { index, textView ->
                textView?.alpha = alphas[index]
            }
            ivGauge.alpha = 1f
        }
    }

    /**
     * Hides the manual labels, fading them from the hole's alpha values to 0 over 200 ms; only the
     * animated branch also fades the gauge.
     */
    private fun dismissNoteNameManual(holeNo: Int, isAnimated: Boolean)  {
        val alphas = Harmonica.alphaDrawingLabels(holeNo)
        if (isAnimated) { // アニメーション付き
            tvNote.forEachIndexed { index, textView ->
                val values: ValueAnimator = ValueAnimator.ofFloat(
                    alphas[index],
                    0.0f
                )
                values.setDuration(200)
                values.start()
                values.addUpdateListener { animator ->
                    textView?.alpha = animator.animatedValue as Float
                }
            }
            val values: ValueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
            values.setDuration(200)
            values.start()
            values.addUpdateListener { animator ->
                ivGauge.setAlpha(
                    animator.animatedValue as Float
                )
            }
        } else { // アニメーションなし
            tvNote.forEach { textView ->
                textView?.alpha = 0f
            }
        }
    }

    /**
     * Updates the auto-mode labels and gauge for a new channel: with an old channel each view
     * fades out over 200 ms and then back in over 300 ms with the new content.
     */
    private fun setNoteNameAuto(harmonica: Harmonica, beforeChannel: Channel?, afterChannel: Channel) {
        // Channels compare with equals, so an equal channel leaves the views untouched.
        if (beforeChannel != afterChannel) {
            // 表示ノート、gaugeの設定

            val midiNoList = if (afterChannel.holeNo < 6) harmonica.midiNoDraw else harmonica.midiNoBlow
            // The same hole split as manual mode: holes below 6 use the draw list, the rest the
            // blow list.
            val centerTargetMidiNo = midiNoList[afterChannel.holeNo]
            val alphas = Harmonica.alphaDrawingLabels(afterChannel.holeNo)

            // With no previous channel there is nothing to fade out, so the new content is shown
            // at once and faded in.
            if (beforeChannel != null) {
                val alphasOld = Harmonica.alphaDrawingLabels(beforeChannel.holeNo)

                // The label text changes only when its fade-out ends, so the old note never shows
                // at the new alpha.
                tvNote.forEachIndexed { index, textView ->
                    // オールドの表示
                    val values: ValueAnimator = ValueAnimator.ofFloat(
                        alphasOld[index],
                        0.0f
                    )
                    values.setDuration(200)
                    values.addUpdateListener { animator ->
                        textView?.alpha = animator.animatedValue as Float
                    }
                    // 消えたら新しいノートを表示
                    values.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}

                        // Runs after the 200 ms fade-out; the new text and fade-in use values
                        // captured when this method was called.
                        override fun onAnimationEnd(animation: Animator) {
                            textView?.text = Note.getNote(centerTargetMidiNo - index).label()
                            val valuesNew: ValueAnimator = ValueAnimator.ofFloat(0.0f, alphas[index])
                            valuesNew.setDuration(300)
                            valuesNew.addUpdateListener { animator ->
                                textView?.alpha = animator.animatedValue as Float
                            }
                            valuesNew.start()
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    // start is called after both listeners are attached, so the end listener
                    // always fires.
                    values.start()
                }

                // 消すアニメーション
                val values: ValueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
                values.setDuration(200)
                values.addUpdateListener { animation: ValueAnimator ->
                    ivGauge.alpha = (animation.animatedValue as Float)
                }
                // 消えたら新しいgaugeを表示
                values.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}

                    // The gauge image is swapped while it is invisible and then faded in over 300
                    // ms.
                    override fun onAnimationEnd(animation: Animator) {
                        ivGauge.setImageResource(Harmonica.bendingGaugeImage(stimmung, afterChannel.holeNo))
                        val valuesNew: ValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
                        valuesNew.setDuration(300)
                        valuesNew.addUpdateListener { animator ->
                            ivGauge.alpha = animator.animatedValue as Float
                        }
                        valuesNew.start()
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })
                values.start()
            }
            else {
                // Text is set before the fade-in starts, so labels appear with the new notes.
                tvNote.forEachIndexed { index, textView ->
                    textView?.text = Note.getNote(centerTargetMidiNo - index).label()
                }
                tvNote.forEachIndexed { index, textView ->
                    val values: ValueAnimator = ValueAnimator.ofFloat(
                        0.0f,
                        alphas[index]
                    )
                    values.setDuration(300)
                    values.start()
                    values.addUpdateListener { animator ->
                        textView?.alpha = animator.animatedValue as Float
                    }
                }

                ivGauge.setImageResource(Harmonica.bendingGaugeImage(stimmung, afterChannel.holeNo))

                val values: ValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
                values.setDuration(300)
                values.start()
                values.addUpdateListener { animator ->
                    ivGauge.setAlpha(
                        animator.animatedValue as Float
                    )
                }
            }

        }
    }

    /**
     * Hides the auto-mode labels and gauge; with a previous channel and isAnimated they fade out
     * over 200 ms, otherwise they are hidden at once.
     */
    private fun dismissNoteNameAuto(beforeChannel: Channel?, isAnimated: Boolean)  {
        // 表示ノートの設定

        if (beforeChannel != null) {
            // The fade starts from the previous hole's alphas, which matches what setNoteNameAuto
            // left.
            if (isAnimated) {
                val alphas = Harmonica.alphaDrawingLabels(beforeChannel.holeNo)

                tvNote.forEachIndexed { index, textView ->
                    // オールドの表示
                    val values: ValueAnimator = ValueAnimator.ofFloat(
                        alphas[index],
                        0.0f
                    )
                    values.setDuration(200)
                    values.start()
                    values.addUpdateListener { animator ->
                        textView?.alpha = animator.animatedValue as Float
                    }
                }

                // 消すアニメーション
                val values: ValueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
                values.setDuration(200)
                values.start()
                values.addUpdateListener { animation: ValueAnimator ->
                    ivGauge.alpha = (animation.animatedValue as Float)
                }
            } else { // アニメーションなし
                tvNote.forEach { textView ->
                    textView?.alpha = 0f
                }
                ivGauge.alpha = 0f
            }
        } else { // アニメーションなし
            tvNote.forEach { textView ->
                textView?.alpha = 0f
            }
            ivGauge.alpha = 0f
        }
    }

    /**
     * Moves the manual hole mark from one hole to another; -1 for either side means no hole, so
     * (-1, n) only shows n and (n, -1) only hides n.
     */
    private fun setChanelMark(beforeHoleNo: Int, afterHoleNo: Int, isAnimated: Boolean) {
        // アニメーションの有り無し
        if (isAnimated) {
            // In the animated branch the old hole fades 1 to 0 and the new hole fades 0 to 1 over
            // 300 ms; every other hole is hidden on both images.
            for (holeNo in 0..9) {
                if (holeNo == beforeHoleNo){
                    val values: ValueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
                    values.setDuration(300)
                    values.start()
                    values.addUpdateListener { animator ->
                        val alpha = animator.animatedValue as Float
                        // Holes 0 to 5 use the draw image and holes 6 to 9 the blow image, the
                        // same split as setNoteNameManual.
                        if (holeNo <= 5) {
                            ivHoleDraw[holeNo]?.alpha = alpha
                        } else {
                            ivHoleBlow[holeNo]?.alpha = alpha
                        }
                    }
                }
                else if (holeNo == afterHoleNo) {
                    val values: ValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
                    values.setDuration(300)
                    values.start()
                    values.addUpdateListener { animator ->
                        val alpha = animator.animatedValue as Float
                        if (holeNo <= 5) {
                            ivHoleDraw[holeNo]?.alpha = alpha
                        } else {
                            ivHoleBlow[holeNo]?.alpha = alpha
                        }
                    }
                }
                else {
                    // Clearing both images ensures no mark from auto mode stays visible.
                    ivHoleDraw[holeNo]?.alpha = 0f
                    ivHoleBlow[holeNo]?.alpha = 0f
                }

            }
        }
        else {
            // Without animation only the target hole is shown, at full alpha on the image its
            // number selects.
            for (holeNo in 0..9) {
                if (holeNo == afterHoleNo){
                    // The opposite image of the target hole is set to 0 in the same step.
                    if (holeNo <= 5) {
                        ivHoleDraw[holeNo]?.alpha = 1f
                        ivHoleBlow[holeNo]?.alpha = 0f
                    } else {
                        ivHoleDraw[holeNo]?.alpha = 0f
                        ivHoleBlow[holeNo]?.alpha = 1f
                    }
                }
                else {
                    ivHoleDraw[holeNo]?.alpha = 0f
                    ivHoleBlow[holeNo]?.alpha = 0f
                }
            }
        }
    }

    /**
     * Moves the auto-mode mark from the previous channel to the new one; the image used comes from
     * the channel's breath, not from the hole number.
     */
    private fun setChannelMarkAuto(beforeChannel: Channel?, afterChannel: Channel) {
        if (beforeChannel != afterChannel) {
            if (beforeChannel != null) {
                for (holeNo in 0..9) {
                    if (holeNo == beforeChannel.holeNo) {
                        val values: ValueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
                        values.setDuration(300)
                        values.start()
                        values.addUpdateListener { animator ->
                            val alpha = animator.animatedValue as Float
                            // The fade-out uses the previous channel's breath, so it dims the
                            // image that was lit for it.
                            if (beforeChannel.breath == Breath.BLOW) {
                                ivHoleBlow[holeNo]?.alpha = alpha
                            } else {
                                ivHoleDraw[holeNo]?.alpha = alpha
                            }
                        }
                    } else if (holeNo == afterChannel.holeNo) {
                        val values: ValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
                        values.setDuration(300)
                        values.start()
                        values.addUpdateListener { animator ->
                            val alpha = animator.animatedValue as Float
                            if (afterChannel.breath == Breath.BLOW) {
                                ivHoleBlow[holeNo]?.alpha = alpha
                            } else {
                                ivHoleDraw[holeNo]?.alpha = alpha
                            }
                        }
                    } else {
                        ivHoleDraw[holeNo]?.alpha = 0f
                        ivHoleBlow[holeNo]?.alpha = 0f
                    }
                }
            }
            else {
                for (holeNo in 0..9) {
                    if (holeNo == afterChannel.holeNo) {
                        val values: ValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
                        values.setDuration(300)
                        values.start()
                        values.addUpdateListener { animator ->
                            val alpha = animator.animatedValue as Float
                            if (afterChannel.breath == Breath.BLOW) {
                                ivHoleBlow[holeNo]?.alpha = alpha
                            } else {
                                ivHoleDraw[holeNo]?.alpha = alpha
                            }
                        }
                    }
                    else {
                        ivHoleDraw[holeNo]?.alpha = 0f
                        ivHoleBlow[holeNo]?.alpha = 0f
                    }
                }
            }
        }
    }

    /**
     * Hides the auto-mode mark; with animation only the image matching the previous channel's hole
     * and breath fades, and all other images go to 0 at once.
     */
    private fun dismissChannelMarkAuto(beforeChannel: Channel?, isAnimated: Boolean) {
        // 表示の設定

        if (beforeChannel != null) {
            if (isAnimated) {
                for (holeNo in 0..9) {
                    // Compares against a newly built Channel, so this relies on Channel equality
                    // by hole number and breath.
                    if (beforeChannel == Channel(holeNo, Breath.BLOW)) { // 吹く
                        val values: ValueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
                        values.setDuration(300)
                        values.start()
                        values.addUpdateListener { animator ->
                            ivHoleBlow[holeNo]?.alpha = animator.animatedValue as Float
                        }
                    } else if (beforeChannel == Channel(holeNo, Breath.DRAW)) { // 吸う
                        val values: ValueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
                        values.setDuration(300)
                        values.start()
                        values.addUpdateListener { animator ->
                            ivHoleDraw[holeNo]?.alpha = animator.animatedValue as Float
                        }
                    } else {
                        ivHoleBlow[holeNo]?.alpha = 0f
                        ivHoleDraw[holeNo]?.alpha = 0f
                    }
                }
            }
            else{
                for (holeNo in 0..9) {
                    ivHoleBlow[holeNo]?.alpha = 0f
                    ivHoleDraw[holeNo]?.alpha = 0f
                }
            }
        }
        else {
            for (holeNo in 0..9) {
                ivHoleBlow[holeNo]?.alpha = 0f
                ivHoleDraw[holeNo]?.alpha = 0f
            }
        }
    }

    /**************************************************
     * PD
     *************************************************/
    // calc reference pitch offset
    private fun calcReferencePitchOffset(referencePitchAuto: Int): Float {
        // Returns the offset in semitones that maps a pitch measured against referencePitchAuto
        // onto the 440 Hz scale of the harmonica's MIDI numbers.
        if (referencePitchAuto == 440) {
            return 0f
        }
        else {
            // Equal to 12 × log2(440 / reference); for 442 Hz that is 12 × log2(0.99548) ≈
            // -0.0785, and for 430 Hz about +0.398.
            return (log2((440.0/referencePitchAuto.toDouble()).pow(12.0))).toFloat()
        }
    }

    /**
     * Sends the start or stop bang to the Pd patch and records the resulting state under
     * "metronome is playing".
     */
    private fun sendPdMetronomeStart(v:Boolean) {
        if (v) {
            PdBase.sendBang("metronome_start")
        }
        else{
            PdBase.sendBang("metronome_stop")
        }

        // The flag is stored even when there is no activity to get preferences from; in that case
        // nothing is written.
        val preference = activity?.getSharedPreferences("key for BendingTrainer preferences",
            Context.MODE_PRIVATE)
        val editor = preference?.edit()

        if (editor != null) {
            editor.putBoolean("metronome is playing", v)
            editor.commit()
        }
    }

    /**
     * Each beat bang makes the LED jump to full alpha and fade to 0 over 280 ms; called on the UI
     * thread from PdListenerAdapter.
     */
    internal fun flashMetronomeBeat() {
        val values: ValueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
        values.setDuration(280)
        values.start()
        values.addUpdateListener { animation: ValueAnimator ->
            ivMetoronomeLedBeat.alpha = (animation.animatedValue as Float)
        }
    }

    /**
     * Same flash as flashMetronomeBeat, on the accent LED.
     */
    internal fun flashMetronomeAccent() {
        val values: ValueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f)
        values.setDuration(280)
        values.start()
        values.addUpdateListener { animation: ValueAnimator ->
            ivMetoronomeLedAccent.alpha = (animation.animatedValue as Float)
        }
    }

    /**************************************************
     * Pdレシーバー
     *************************************************/
    private fun addPdListener() {
        // New listener objects are created on every resume and stored in the fields
        // removePdListener uses.
        listenerPitch = PdListenerAdapter()
        listenerAmplitude = PdListenerAdapter()

        listenerMetronomeBeat = PdListenerAdapter()
        listenerMetronomeAccent = PdListenerAdapter()

        // If the host returns no dispatcher, nothing is registered and the screen gets no Pd
        // updates.
        val dispatcher = bendingFragmentListener?.passPdUiDispatcherToBendingFragment()
        dispatcher?.addListener("out_pitchs_bending", listenerPitch)
        dispatcher?.addListener("out_amps_bending", listenerAmplitude)

        dispatcher?.addListener("metronome_led_beat",
                listenerMetronomeBeat)
        dispatcher?.addListener("metronome_led_accent",
                listenerMetronomeAccent)
    }

    /**
     * Uses the listener objects stored by addPdListener; the dispatcher is fetched again from the
     * host.
     */
    private fun removePdListener() {
        val dispatcher = bendingFragmentListener?.passPdUiDispatcherToBendingFragment()
        dispatcher?.removeListener("out_pitchs_bending", listenerPitch)
        dispatcher?.removeListener("out_amps_bending", listenerAmplitude)
        dispatcher?.removeListener("metronome_led_beat", listenerMetronomeBeat)
        dispatcher?.removeListener("metronome_led_accent",
                listenerMetronomeAccent)
    }

    /**
     * Receives Pd messages on the Pd thread and hands them to the UI thread, since views may only
     * be changed there.
     */
    inner class PdListenerAdapter : PdListener.Adapter() {
        override fun receiveFloat(source: String?, x: Float) {
            // While the finger drags the dot, pitch and amplitude results are dropped so the dot
            // follows only the touch.
            if (inDotArea) return // instead of onTouch event

            when (source) {
            "out_pitchs_bending" -> {
                // targetMidiNo is read on the Pd thread when the message arrives and passed as a
                // value to the UI code.
                activity!!.runOnUiThread { pitchFunction(x, targetMidiNo.toFloat()) }
            }
            "out_amps_bending" -> {
                activity!!.runOnUiThread { amplitudeFunction(x) }
            }
        }

        }
        /**
         * Bangs are routed by their source name; any other source is ignored.
         */
        override fun receiveBang(source: String?) {
            when (source) {
                "metronome_led_beat" -> {
                    activity!!.runOnUiThread { flashMetronomeBeat() }
                }
                "metronome_led_accent" -> {
                    activity!!.runOnUiThread { flashMetronomeAccent() }
                }
            }
        }
    }

    /**
     * Smooths the amplitude and maps it to dot alpha: 60 or less is invisible, 80 gives 0.5, and
     * 100 or more is fully visible.
     */
    internal fun amplitudeFunction(amp: Float) { // android UI threadでの実行
        amplitude = movingAverageAmp.average(amp)

        // The same threshold of 60 gates auto-mode detection in pitchFunction.
        dotApprearing((amplitude-60f)/40f)
    }

    /**
     * Fades the dot to alpha clamped to 0..1 over 500 ms, starting from the previous target in
     * beforeAlphaDot.
     */
    private fun dotApprearing(alpha: Float) {
        // Clamping keeps raw amplitude-derived values such as -0.5 or 1.3 within the valid alpha
        // range.
        val alphaCap = if (alpha <= 0f) {
                           0f
                       } else if (alpha >= 1f) {
                           1f
                       } else {
                           alpha
                       }

        val values: ValueAnimator = ValueAnimator.ofFloat(beforeAlphaDot, alphaCap)
        values.setDuration(500)
        values.start()
        values.addUpdateListener { animation -> ivDot.alpha = animation.animatedValue as Float }
        // The new target becomes the start of the next fade even if this animation is still
        // running.
        beforeAlphaDot = alphaCap
    }

    /**
     * Every pitch passes through both filters, so their history stays current in both modes.
     */
    internal fun pitchFunction(pitch: Float, target: Float) { // android UI threadでの実行
        // The median is applied before the average, so single outliers are removed before
        // smoothing.
        val pitchFiltered = movingMedianPitch.median(pitch)
        val pitchFiltered2 = movingAveragePitch.average(pitchFiltered)

        // Manual mode compares the filtered pitch directly with the selected hole's target,
        // without the reference pitch offset.
        if (isManualMode) {
            dotMoving(pitchFiltered2, target)
        }
        else { // auto
            // Below the gate the shown channel is faded out and cleared, so quiet input does not
            // keep a stale mark.
            if (amplitude > 60.0) { // gate
                // ハーモニカセレクト
                val harmonica = harmonicas[selectedHarmonicaIndex]
                // target pitch
                // サーチ、レファレンスオフセットの追加
                val searchPitch: Float = pitchFiltered2 + refPitchOffsetAuto

                // Uses searchPitch, which includes the reference offset, to ask the harmonica
                // model for a channel; null means no channel matched.
                val targetChannel = harmonica.bendingTarget(searchPitch)

                if (targetChannel != null) {
                    // moving indexで順序調整
                    val targetHoleAfter = movingSerialHoleNo.serial(targetChannel.holeNo)

                    // channel直し
                    val targetChannelAfter = harmonica.bendingChannel(targetHoleAfter)

                    // Copied to a local value so the null check and holeNo read in the next line
                    // see the same object.
                    val oldTargetChannel1 = oldTargetChannel
                    // Labels and mark are redrawn only when the hole number changes, not on every
                    // pitch update.
                    if (oldTargetChannel1 == null || oldTargetChannel1.holeNo != targetHoleAfter) {
                        // 記憶と異なるときにノートを表示
                        setNoteNameAuto(
                            harmonica,
                            oldTargetChannel,
                            targetChannelAfter
                        )
                        setChannelMarkAuto(
                            oldTargetChannel,
                            targetChannelAfter
                        )
                    }
                    // Stored after the redraw, so the calls above still receive the previous
                    // channel as the one to fade out.
                    oldTargetChannel = targetChannelAfter


                    // The dot is measured against the MIDI number of the channel's own breath
                    // list, whatever its hole number.
                    when (targetChannelAfter.breath) {
                        Breath.BLOW -> {
                            val midiNo = harmonica.midiNoBlow[targetChannelAfter.holeNo].toFloat()
                            dotMoving(searchPitch, midiNo)
                        }
                        Breath.DRAW -> {
                            val midiNo = harmonica.midiNoDraw[targetChannelAfter.holeNo].toFloat()
                            dotMoving(searchPitch, midiNo)
                        }
                    }
                } else {
                    // With no matching channel the labels and mark fade out and the next match
                    // will fade in fresh.
                    dismissNoteNameAuto(oldTargetChannel, true)
                    dismissChannelMarkAuto(oldTargetChannel, true)
                    oldTargetChannel = null
                }

            } else { // gate dismiss
                // Same clearing as the no-match case, so loud input and quiet input leave the
                // display in the same state when nothing is found.
                dismissNoteNameAuto(oldTargetChannel, true)
                dismissChannelMarkAuto(oldTargetChannel, true)
                oldTargetChannel = null
            }
        }
    }

    /**
     * Places the dot by the distance in semitones from pitch up to target, clamped to -1..4, with
     * one semitone per fifth of heightBase.
     */
    private fun dotMoving(pitch: Float, target: Float) {
        val pitchDistance = target - pitch
        // Example: target 62 and pitch 60.5 give 1.5; with heightBase 500 the dot moves 150 px
        // down.
        val pitchCap = if (pitchDistance <= -1f) { // 下限
                            -1f
                        } else if (pitchDistance >= 4f) { // 上限
                            4f
                        } else {
                            pitchDistance
                        }

        // The animation starts from the previous capped distance, not from the dot's actual
        // translation.
        val y1 = yRate
        yRate = pitchCap
        val values: ValueAnimator = ValueAnimator.ofFloat(y1, pitchCap)
        values.setDuration(500)
        values.start()
        // heightBase is read on every frame, so a layout change mid-animation rescales the motion.
        values.addUpdateListener { animation ->
            ivDot.translationY = (heightBase / 5) * (animation.animatedValue as Float)
        }
    }

    /**************************************************
     * 音源PD への音量設定
     *************************************************/
    private fun toneGeneratorVolume(volume: Int) {
        // The stored volume is 0..100 and Pd receives 0..1, so the default 30 becomes 0.3.
        PdBase.sendFloat("tone_generator_volume", volume.toFloat()/100)
    }

    // Toneのon
    private fun toneGeneratorFrequencyOn(midiNo: Float) {
        // The value is a fractional MIDI number, not a frequency; see startToneGenerator.
        PdBase.sendFloat("tone_generator_frequency_on", midiNo)
    }

    // Toneのoff
    private fun toneGeneratorOff() {
        // A bang with no value; the patch decides how the tone ends.
        PdBase.sendBang("tone_generator_off")
    }

    // Toneのfrequenct change
    private fun toneGeneratorFrequencyChange(midiNo: Float) {
        // Sent on every dot move while the finger stays in the dot band and on the pad.
        PdBase.sendFloat("tone_generator_frequency_change", midiNo)
    }

    /**************************************************
     * Listner
     *************************************************/
    private inner class spinnerItemSelectedListener : AdapterView.OnItemSelectedListener {
        /**
         * Stores the chosen key and redraws the screen; it is attached only in onResume, after the
         * stored selection has been applied.
         */
        override fun onItemSelected(spinner: AdapterView<*>?, view: View?,
                                    position: Int, id: Long) {
            // 選択されたアイテムを取得します
            if (spinner != null) {
                // Checks the view id, although this listener is only set on spHarmonicaName.
                if (spinner.id == R.id.bending_harmonica_name) {

                    selectedHarmonicaIndex = position

                    // The spinner position indexes harmonicas, which relies on the adapter being
                    // built from that list in the same order.
                    setHarmonica(harmonicas[selectedHarmonicaIndex].keyId)

                    // A redraw is needed because the target notes and gauge depend on the
                    // harmonica.
                    screenItemStettings()
                }
            }
        }
        override fun onNothingSelected(parent: AdapterView<*>?){}
    }

    /**
     * One class handles the hole buttons, the settings button and the metronome button, telling
     * them apart by view id.
     */
    private inner class buttonClickListner : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                // Each hole button maps to its number; setHoleNumber does the rest.
                R.id.bending_button_channel_0 -> { setHoleNumber(0) }
                R.id.bending_button_channel_1 -> { setHoleNumber(1) }
                R.id.bending_button_channel_2 -> { setHoleNumber(2) }
                R.id.bending_button_channel_3 -> { setHoleNumber(3) }
                R.id.bending_button_channel_4 -> { setHoleNumber(4) }
                R.id.bending_button_channel_5 -> { setHoleNumber(5) }
                R.id.bending_button_channel_6 -> { setHoleNumber(6) }
                R.id.bending_button_channel_7 -> { setHoleNumber(7) }
                R.id.bending_button_channel_8 -> { setHoleNumber(8) }
                R.id.bending_button_channel_9 -> { setHoleNumber(9) }

                // The settings screen depends on the current mode; both receive the calling tab in
                // the "ActivityCallFrom" extra.
                R.id.bending_button_settings -> {
                    val context = activity?.applicationContext
                    // isManualMode mirrors the switch, since the switch listener updates it
                    // through setPreference.
                    if (isManualMode) {
                        val intent = Intent(context, ActivitySettingsBendingManual::class.java)
                        intent.putExtra("ActivityCallFrom", TabPage.BENDING_TRAINER)
                        startActivity(intent)
                    }
                    else {
                        val intent = Intent(context, ActivitySettingsBendingAuto::class.java)
                        intent.putExtra("ActivityCallFrom", TabPage.BENDING_TRAINER)
                        startActivity(intent)
                    }
                }
                // Opens the metronome screen from this tab.
                R.id.bending_button_metronome -> {
                    val context = activity?.applicationContext
                    val intent = Intent(context, ActivityMetronome::class.java)
                    intent.putExtra("ActivityCallFrom", TabPage.BENDING_TRAINER)
                    startActivity(intent)
                }
            }
        }
        /**
         * Ignores a click on the hole that is already selected.
         */
        private fun setHoleNumber(holeNo: Int) {
            // Example: selectedHoleNo 3 and a click on hole 5 fades mark 3 out and mark 5 in, then
            // stores 5.
            if (holeNo != selectedHoleNo) {

                setNoteNameManual(harmonicas[selectedHarmonicaIndex], holeNo, true)
                // Must run before setPreference, which overwrites selectedHoleNo with the new
                // hole.
                setChanelMark(selectedHoleNo, holeNo, true)

                // Persists the hole and makes it current in one call.
                setPreference(holeNo)
            }
        }
    }



    /**
     * Applies a mode change: checked means manual and unchecked means auto, with animated changes
     * to labels, marks, gauge and buttons.
     */
    internal inner class switchCheckedChangeListner : CompoundButton.OnCheckedChangeListener {
        val fragment = this@BendingFragment
        /**
         * Also runs when screenItemStettings sets isChecked to a different value, not only on user
         * taps.
         */
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            when (buttonView?.id) {
                R.id.bending_switch_mode -> {
                    //  チェックの有無
                    if (isChecked) {
                        // Manualーモードのときの表示
                        setNoteNameManual(harmonicas[selectedHarmonicaIndex], selectedHoleNo, true)
                        // Passing -1 as the old hole means nothing is faded out; only the selected
                        // hole is faded in.
                        setChanelMark(-1, selectedHoleNo, true)
                    }
                    else {
                        // Autoーモードのときの表示
                        dismissNoteNameManual(selectedHoleNo, true)

                        // Passing -1 as the new hole fades out the manual mark without showing
                        // another.
                        setChanelMark(selectedHoleNo, -1, true)

                        // ガージが移動していた場合は戻す
                        // Switching to auto mode animates the gauge back to zero over 260 ms.
                        // posGaugeY is zeroed at once, so the saved offset is lost.
                        val values: ValueAnimator = ValueAnimator.ofFloat(posGaugeY, 0f)
                        values.setDuration(260)
                        values.start()
                        values.addUpdateListener { animator ->
                            clGauge.translationY = animator.animatedValue as Float
                        }
                        posGaugeY = 0f
                    }

                    // The label in auto mode includes the reference pitch.
                    setStimmungLabel(isChecked)
                    // Hole buttons fade with the mode: enabled at 0.5 in manual mode, hidden and
                    // disabled in auto mode.
                    setHoleButtons(isChecked, true)

                    // Stores the mode and updates isManualMode, which switches onTouch and
                    // pitchFunction at once.
                    setPreference(isChecked)
                }
            }
        }
    }
}
