/*
 * Runs a harmonica bending practice screen. It loads harmonicas from a database into a spinner and
 * restores the chosen harmonica, hole, mode, gauge offset and volume from shared preferences. It
 * then shows note labels, a gauge image and blow/draw hole marks to match. In manual mode, ten
 * hole buttons choose the target note, and a drag on the touch pad's middle band sounds a tone
 * through Pure Data messages and moves a dot; a drag beside that band shifts the gauge. In auto
 * mode, pitch and amplitude floats from Pure Data are smoothed, mapped to a hole and breath
 * through the Harmonica model, and shown by sliding and fading the dot. Pure Data listeners come
 * from a dispatcher the host activity supplies; they are added in onResume and removed in onPause.
 */
package jp.elvirex.android.music.bendingtrainer.ui.over

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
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
 * Registered as the touch listener of the touch pad only; onTouch ignores every other view and
 * consumes every event it receives.
 */
class OverFragment : Fragment(), View.OnTouchListener {

    /**
     * Six note labels: label i shows the note targetMidiNo + i, with a per-label alpha taken from
     * Harmonica.alphaDrawingLabelsOver for the current hole.
     */
    private val tvNote = arrayOfNulls<TextView>(6)

    /**
     * Gauge picture chosen per stimmung and hole; faded in and out as the target changes.
     */
    lateinit internal var ivGauge: ImageView
    /**
     * Container moved vertically by posGaugeY; its height also sets the dot's clamp range, the
     * gauge drag limits and dotGap.
     */
    lateinit internal var clGauge: ConstraintLayout
    /**
     * Pixel height of the gauge base frame, refreshed on every global layout pass; one seventh of
     * it is the pixel span of one semitone in the tone and dot formulas, and it stays 0 until the
     * first layout.
     */
    var heightBase: Float = 0f

    private lateinit var tvStimmung: TextView
    private lateinit var ivMetoronomeLedBeat: ImageView
    private lateinit var ivMetoronomeLedAccent: ImageView
    private lateinit var vwTouchPad: View
    private lateinit var ivDot: ImageView
    private lateinit var spHarmonicaName: Spinner
    /**
     * Blow and draw marks for holes 0 to 9; only their alpha changes, so a mark is shown at 1 and
     * hidden at 0.
     */
    internal val ivHoleBlow = arrayOfNulls<ImageView>(10)
    internal val ivHoleDraw = arrayOfNulls<ImageView>(10)
    /**
     * Hole buttons 0 to 9; in manual mode, holes 0 to 5 take their target from midiNoBlow and
     * holes 6 to 9 from midiNoDraw.
     */
    private val btHole = arrayOfNulls<Button>(10)
    private lateinit var ibSettings: ImageButton
    private lateinit var ibMetronome: ImageButton
    private lateinit var swMode: Switch

    /**
     * Index into harmonicas; set by getHarmonica on resume and by the spinner, and persisted as
     * the harmonica's keyId rather than as the index.
     */
    private var selectedHarmonicaIndex: Int = 0
    /**
     * Manual-mode hole number, 0 to 9; it must be updated only after setChanelMark has used it as
     * the hole being faded out.
     */
    private var selectedHoleNo: Int = 0
    private var isManualMode = true
    /**
     * Reference pitch in hertz for auto mode; onResume turns it into refPitchOffsetAuto semitones.
     */
    private var referencePitchAuto = 440
    internal var stimmung = Stimmung.JUSTiNTONATION_MAJOR

    /**
     * Loaded once in onCreateView; screenItemStettings and pitchFunction index it directly with
     * selectedHarmonicaIndex, so it must not be empty when the screen is shown.
     */
    private var harmonicas = listOf<Harmonica>()

    /**
     * The four listener fields keep the exact instances given to the dispatcher, because
     * removePdListener must pass those same instances back to removeListener.
     */
    private var listenerPitch: PdListener? = null
    private var listenerAmplitude: PdListener? = null
    private var listenerMetronomeBeat: PdListener? = null
    private var listenerMetronomeAccent: PdListener? = null

    /**
     * Tone generator volume as a whole number; toneGeneratorVolume divides it by 100, so the
     * default 30 is sent as 0.3.
     */
    private var volume = 0

    /**
     * Latest smoothed amplitude; auto mode updates labels and marks only while it is above 60.
     */
    var amplitude = 0f
    /**
     * Each pitch value is first passed through this median(...) with window argument 11, and the
     * result is then passed through movingAveragePitch, in that order.
     */
    val movingMedianPitch = MovingMedian(11)
    val movingAveragePitch = MovingAverage(8)
    /**
     * Detected hole numbers go through serial(...) before the channel lookup, so the shown hole is
     * the one this returns, not the raw detection.
     */
    var movingSerialHoleNo = MovingSerial(3)
    var movingAverageAmp = MovingAverage(8)
    /**
     * Alpha the last dot fade was heading for; the next fade starts here, even if the previous
     * animation has not finished.
     */
    var beforeAlphaDot = 0f
    /**
     * Channel currently drawn in auto mode, or null when nothing is shown; it is the "before"
     * argument for every auto-mode redraw.
     */
    var oldTargetChannel : Channel? = null
    /**
     * Last dot offset in semitones, clamped to -6..1; dotMoving animates from it to the new value.
     */
    var yRate = 0f

    var overFragmentListener: OverFragmentListener? = null  // activity に実装してもらう callback を宣言

    /**
     * Casts the host to OverFragmentListener and fails immediately otherwise; addPdListener later
     * needs it to obtain the Pure Data dispatcher.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // activity に callback の実装を強制する
        overFragmentListener = (context as? OverFragmentListener)
            ?: throw ClassCastException("$context must implement OverFragmentListener")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Binds every view, hooks the touch pad, buttons and switch, and fills the spinner; the
     * spinner selection listener is attached later, in onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_over, container, false)

        // gauge の base の高さを取得するためにリスナを追加
        val flGaugeBase = view.findViewById<FrameLayout>(R.id.over_gauge_base)
        // This listener is never removed, so heightBase follows every later layout change as well
        // as the first.
        flGaugeBase.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                heightBase = flGaugeBase.height.toFloat()
            }
        })

        tvStimmung = view.findViewById(R.id.over_stimmung)
        ivMetoronomeLedBeat = view.findViewById(R.id.over_metronome_led_beat)
        ivMetoronomeLedAccent = view.findViewById(R.id.over_metronome_led_accent)
        vwTouchPad = view.findViewById(R.id.over_touch_pad)
        ivDot = view.findViewById(R.id.over_dot)
        clGauge = view.findViewById(R.id.over_gauge)
        ivGauge = view.findViewById(R.id.over_gauge_image)
        tvNote[0] = view.findViewById<TextView>(R.id.over_note_0)
        tvNote[1] = view.findViewById<TextView>(R.id.over_note_1)
        tvNote[2] = view.findViewById<TextView>(R.id.over_note_2)
        tvNote[3] = view.findViewById<TextView>(R.id.over_note_3)
        tvNote[4] = view.findViewById<TextView>(R.id.over_note_4)
        tvNote[5] = view.findViewById<TextView>(R.id.over_note_5)
        spHarmonicaName = view.findViewById(R.id.over_spinner_harmonica_name)
        ivHoleBlow[0] = view.findViewById<ImageView>(R.id.over_blow_0)
        ivHoleBlow[1] = view.findViewById<ImageView>(R.id.over_blow_1)
        ivHoleBlow[2] = view.findViewById<ImageView>(R.id.over_blow_2)
        ivHoleBlow[3] = view.findViewById<ImageView>(R.id.over_blow_3)
        ivHoleBlow[4] = view.findViewById<ImageView>(R.id.over_blow_4)
        ivHoleBlow[5] = view.findViewById<ImageView>(R.id.over_blow_5)
        ivHoleBlow[6] = view.findViewById<ImageView>(R.id.over_blow_6)
        ivHoleBlow[7] = view.findViewById<ImageView>(R.id.over_blow_7)
        ivHoleBlow[8] = view.findViewById<ImageView>(R.id.over_blow_8)
        ivHoleBlow[9] = view.findViewById<ImageView>(R.id.over_blow_9)
        ivHoleDraw[0] = view.findViewById<ImageView>(R.id.over_draw_0)
        ivHoleDraw[1] = view.findViewById<ImageView>(R.id.over_draw_1)
        ivHoleDraw[2] = view.findViewById<ImageView>(R.id.over_draw_2)
        ivHoleDraw[3] = view.findViewById<ImageView>(R.id.over_draw_3)
        ivHoleDraw[4] = view.findViewById<ImageView>(R.id.over_draw_4)
        ivHoleDraw[5] = view.findViewById<ImageView>(R.id.over_draw_5)
        ivHoleDraw[6] = view.findViewById<ImageView>(R.id.over_draw_6)
        ivHoleDraw[7] = view.findViewById<ImageView>(R.id.over_draw_7)
        ivHoleDraw[8] = view.findViewById<ImageView>(R.id.over_draw_8)
        ivHoleDraw[9] = view.findViewById<ImageView>(R.id.over_draw_9)
        btHole[0] = view.findViewById<Button>(R.id.over_button_channel_0)
        btHole[1] = view.findViewById<Button>(R.id.over_button_channel_1)
        btHole[2] = view.findViewById<Button>(R.id.over_button_channel_2)
        btHole[3] = view.findViewById<Button>(R.id.over_button_channel_3)
        btHole[4] = view.findViewById<Button>(R.id.over_button_channel_4)
        btHole[5] = view.findViewById<Button>(R.id.over_button_channel_5)
        btHole[6] = view.findViewById<Button>(R.id.over_button_channel_6)
        btHole[7] = view.findViewById<Button>(R.id.over_button_channel_7)
        btHole[8] = view.findViewById<Button>(R.id.over_button_channel_8)
        btHole[9] = view.findViewById<Button>(R.id.over_button_channel_9)
        ibSettings = view.findViewById(R.id.over_button_settings)
        ibMetronome = view.findViewById(R.id.over_button_metronome)
        swMode = view.findViewById(R.id.over_switch_mode)

        vwTouchPad.setOnTouchListener(this)

        // Must run before the adapter is built, because the spinner's names are mapped from
        // harmonicas in list order; spinner positions therefore equal harmonicas indexes.
        getAllHarmonicas()
        val strHarmonicaName = harmonicas.map{ it.name }.toList()
        // activity!! means the view can only be created while the fragment is attached to an
        // activity.
        val spinnerAdapter = ArrayAdapter(activity?.applicationContext!!, R.layout.spinner_harmonica_name, strHarmonicaName)
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_harmonica_name_dropdown)
        spHarmonicaName.adapter = spinnerAdapter

        // Every hole button gets its own listener instance, but all instances dispatch on the
        // clicked view's id, so they behave alike.
        btHole.forEach{it?.setOnClickListener(buttonClickListner())}
        ibSettings.setOnClickListener(buttonClickListner())
        ibMetronome.setOnClickListener(buttonClickListner())
        swMode.setOnCheckedChangeListener(switchCheckedChangeListner())

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Each time the fragment starts, the metronome is stopped in Pure Data and saved as not
     * playing.
     */
    override fun onStart() {
        super.onStart()
        sendPdMetronomeStart(false)
    }

    /**
     * The order matters: preferences are loaded before the reference offset is computed from
     * referencePitchAuto, and getHarmonica fixes selectedHarmonicaIndex before screenItemStettings
     * redraws from all these fields.
     */
    override fun onResume() {
        super.onResume()

        addPdListener()
        getPreference()
        // For example, a stored 442 Hz gives about -0.0785 semitones, which pitchFunction adds to
        // every auto-mode pitch.
        refPitchOffsetAuto = calcReferencePitchOffset(referencePitchAuto)//auto mode reference pitch.
        getHarmonica()
        // Sends the stored volume to Pure Data on each resume, so changes made in other screens
        // are applied here.
        toneGeneratorVolume(volume)
        screenItemStettings()
        // Set here, not in onCreateView: the tab's enter animation lays the spinner out before
        // onResume, and that first selection (position 0) would overwrite the stored key and mode.
        spHarmonicaName.onItemSelectedListener = spinnerItemSelectedListener()
    }

    override fun onPause() {
        super.onPause()

        // After this, Pure Data callbacks no longer reach PdListenerAdapter, whose activity!!
        // calls need an attached fragment.
        removePdListener()
    }

    override fun onStop() {
        super.onStop()

        // Resolves to the Float overload, so onStop saves the current gauge offset, which
        // getPreference restores on the next resume.
        setPreference(posGaugeY)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Opens a readable database, reads all harmonicas and closes the helper; with no activity or
     * database, harmonicas keeps its previous value.
     */
    private fun getAllHarmonicas() {
        val dbHelper = activity?.applicationContext?.let { DatabaseOpenHelper(it) }
        val db:SQLiteDatabase? = dbHelper?.readableDatabase
        val dao = db?.let { DaoHarmonicaDb(it) }
        if (dao != null) harmonicas = dao.getAllHarmonica()
        dbHelper?.close()
    }

    /**
     * Looks up the saved keyId (default 8) in harmonicas; if several entries match, the last one
     * wins. If none match, it falls back to the entry named "C". If that also fails,
     * selectedHarmonicaIndex keeps its previous value.
     */
    private fun getHarmonica() {
        val pref = activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
        var success = false
        pref?.getInt("over harmonica key id", 8)?.let { keyId ->
            harmonicas.forEachIndexed { i, h ->
                if (h.keyId == keyId) {
                    selectedHarmonicaIndex = i; success = true }
            }
        }
        if(!success) {
            harmonicas.forEachIndexed { i, h -> if(h.name == "C") selectedHarmonicaIndex = i }
        }
    }

    /**
     * Stores the keyId synchronously with commit, so getHarmonica finds it on the next resume.
     */
    private fun setHarmonica(keyId: Int) {
        var editor = activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)?.edit()
        editor?.putInt("over harmonica key id", keyId)?.commit()
    }

    /**
     * Reads every per-screen setting at once; the defaults are hole 0, manual mode, 440 Hz,
     * stimmung code 0, gauge offset 0 and volume 30.
     */
    private fun getPreference() {
        activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)?.also { pref ->
            selectedHoleNo = pref.getInt("over hole no", 0)
            isManualMode = pref.getBoolean("over is manual mode", true)
            referencePitchAuto = pref.getInt("over reference pitch auto", 440)
            stimmung = Stimmung.getStimmung(pref.getInt("over stimmung", 0))
            posGaugeY = pref.getFloat("over position gauge", 0f)
            volume = pref.getInt("over dot volume", 30)
        }
    }

    /**
     * Three setPreference overloads are told apart only by parameter type: Int saves the hole,
     * Boolean saves the mode, Float saves the gauge offset.
     */
    private fun setPreference(holeNo: Int) {
        selectedHoleNo = holeNo
        var editor = activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)?.edit()
        editor?.putInt("over hole no", holeNo)?.commit()
    }
    /**
     * Updates the in-memory mode before writing, so the touch and pitch handlers see the new mode
     * at once.
     */
    private fun setPreference(isManual: Boolean) {
        isManualMode = isManual
        val editor = activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)?.edit()
        editor?.putBoolean("over is manual mode", isManual)?.commit()
    }

    /**
     * Writes only to preferences; posGaugeY already holds the value.
     */
    private fun setPreference(pos: Float) {
        val editor = activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)?.edit()
        editor?.putFloat("over position gauge", pos)?.commit()
    }

    /**
     * Target translation of the dot from the last moveDot, in pixels; the next slide starts from
     * it.
     */
    private var posDotY = 0f
    /**
     * Offset subtracted from touch y before it becomes a dot position or pitch: clGauge height ×
     * 0.88125, recomputed in screenItemStettings.
     */
    private var dotGap = 0f
    var touchGaugeY: Float = 0f
    /**
     * Gauge translation, kept within ±clGauge.height / 10 by moveGauge, persisted in onStop, and
     * reset to 0 when auto mode is shown.
     */
    private var posGaugeY = 0f
    /**
     * Exactly one of these is true while a gesture drives the dot or the gauge, and both are false
     * otherwise; inDotArea also makes PdListenerAdapter drop incoming pitch and amplitude floats.
     */
    private var inDotArea = false
    private var inGaugeArea = false

    /**
     * Acts only for the touch pad in manual mode. Null coordinates and x positions outside the
     * pad's width end handling before eventTouchPad.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (v?.id == R.id.over_touch_pad && isManualMode) {
            val width = vwTouchPad.width.toFloat()
            val height = vwTouchPad.height.toFloat()
            val x = event?.x
            val y = event?.y

            if(x == null || y == null) return true

            if(x !in 0f..width) return true

            eventTouchPad(event, width, height, x, y)
        }
        return true
    }

    /**
     * Splits a gesture between the dot band and the gauge: a press inside xRange plays a tone and
     * shows the dot, and a press outside it drags the gauge; later moves can switch from the dot
     * to the gauge.
     */
    private fun eventTouchPad(
        event: MotionEvent?,
        width: Float,
        height: Float,
        x: Float,
        y: Float
    ) {
        // Middle band of the pad, 28.125% of its width; for a 1000 px wide pad it is
        // 359.375..640.625 px.
        val xRange = 0.359375f * width..0.640625f * width

        // Vertical range in which the dot keeps sounding: from one seventh of the height above the
        // pad to eight sevenths below its top; for a 700 px pad, -100..800 px.
        val yRange = -1f * (height / 7f)..height / 7f * 8f

        when (event?.action) {
            // The press position becomes the drag origin in touchGaugeY, so moveGauge applies only
            // relative movement.
            MotionEvent.ACTION_DOWN -> {
                if (x in xRange) {
                    inDotArea = true
                    inGaugeArea = false
                    startToneGenerator(y)
                    moveDot(y)
                    dotApprearing(1f)
                } else {
                    inDotArea = false
                    inGaugeArea = true
                    touchGaugeY = y
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Once a gesture has cleared both flags, this test skips all later moves until a
                // new press.
                if (inDotArea  || inGaugeArea) {    // in*Area が true のときのみ
                    if (inDotArea) {
                        if (x in xRange) {       // X: dot area 内
                            if (y in yRange) {   // Y: うごく pad 内
                                changeToneGenerator(y)
                                moveDot(y)
                            } else {            // Y: うごく pad 外
                                dotApprearing(0f)
                                inDotArea = false
                                inGaugeArea = false
                                stopToneGenerator()
                            }
                        } else {                // X: out of dot area
                            dotApprearing(0f)
                            inDotArea = false
                            inGaugeArea = true
                            touchGaugeY = y
                            stopToneGenerator()
                        }
                    }
                    // Runs in the same event as a hand-over, so the gauge moves at once; with
                    // diffY 0 on that first event it does not shift.
                    if (inGaugeArea) {
                        moveGauge(y)
                    } else if (y in yRange) {
                        inDotArea = true
                    }
                }
            }
            // Cancel and release both stop the tone and hide the dot only if the dot was active,
            // then reset the gesture state.
            MotionEvent.ACTION_CANCEL -> {
                if (inDotArea) {
                    stopToneGenerator()
                    dotApprearing(0f)
                }
                inDotArea = false
                inGaugeArea = false
            }
            MotionEvent.ACTION_UP -> {
                if (inDotArea) {
                    stopToneGenerator()
                    dotApprearing(0f)
                }
                inDotArea = false
                inGaugeArea = false
            }
        }

    }

    /**
     * Clamps y to the gauge's -1/7..8/7 height range and shifts it by dotGap. For example, with a
     * 700 px gauge, y = 900 is clamped to 800 and then becomes 800 − 616.875 = 183.125 px.
     */
    private fun moveDot(moved: Float) {
        var y = moved

        if (y <= clGauge.height / 7f * -1f) {
            y = clGauge.height / 7f * -1f
        }
        if (y >= clGauge.height / 7f * 8f) {
            y = clGauge.height / 7f * 8f
        }

        y -= dotGap

        // Slides from the previous target, not from the current on-screen position, over 500 ms.
        val animator = ValueAnimator.ofFloat(posDotY, y)
        animator.setDuration(500)
        animator.start()
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                ivDot.translationY = animator.animatedValue as Float
            }
        })
        // Stored at once, so a fast drag chains each slide from the latest target.
        posDotY = y
    }

    /**
     * Adds the finger's movement since the last event to posGaugeY and clamps it; for example,
     * with a 500 px gauge the offset stays within ±50 px.
     */
    private fun moveGauge(moved: Float) {
        val diffY = moved - touchGaugeY
        posGaugeY = posGaugeY + diffY
        val yRangeLimit1 = clGauge.height / 5f * (-1f / 2f)
        val yRangeLimit2 = clGauge.height / 5f * (1f / 2f)

        if (posGaugeY <= yRangeLimit1) {
            posGaugeY = yRangeLimit1
        }
        if (posGaugeY >= yRangeLimit2) {
            posGaugeY = yRangeLimit2
        }

        clGauge.translationY = posGaugeY

        // Becomes the origin for the next move, so each event adds only its own movement.
        touchGaugeY = moved
    }

    /**
     * Sends targetMidiNo − (y − dotGap) / (heightBase / 7). For example, with target 60,
     * heightBase 700 (100 px per semitone) and y − dotGap = 150, it sends 58.5; lower touches give
     * lower notes, matching dotMoving's pixel scale.
     */
    private fun startToneGenerator(y: Float) {
        toneGeneratorFrequencyOn(targetMidiNo + (y - dotGap) / (heightBase / 7f) * -1f)
    }

    private fun changeToneGenerator(y: Float) {
        toneGeneratorFrequencyChange(targetMidiNo + (y - dotGap) / (heightBase / 7f) * -1f)
    }

    private fun stopToneGenerator() {
        toneGeneratorOff()
    }

    /**
     * The four tone generator calls below send their value to a named Pure Data receiver; off is a
     * bang with no value.
     */
    private fun toneGeneratorFrequencyOn(value: Float) {
        PdBase.sendFloat("tone_generator_frequency_on", value)
    }

    private fun toneGeneratorOff() {
        PdBase.sendBang("tone_generator_off")
    }

    private fun toneGeneratorFrequencyChange(value: Float) {
        PdBase.sendFloat("tone_generator_frequency_change", value)
    }

    private fun toneGeneratorVolume(value: Int) {
        PdBase.sendFloat("tone_generator_volume", value.toFloat() / 100)
    }

    /**
     * Note number of the manual-mode target hole; PdListenerAdapter passes it to pitchFunction as
     * the comparison pitch.
     */
    internal var targetMidiNo = 0

    /**
     * Auto mode adds the reference pitch, as in "/A442", because only that mode uses it.
     */
    private fun setStimmungLabel(isManual: Boolean) {
        if (isManual) {
            tvStimmung.text = stimmung.displayLabel(resources)
        } else {
            tvStimmung.text = stimmung.displayLabel(resources) + "/A" + referencePitchAuto.toString()
        }
    }

    /**
     * Sets targetMidiNo from the blow or draw table depending on the hole and rewrites all six
     * labels from it. Labels and gauge are zeroed first, then either faded in over 300 ms or shown
     * at once.
     */
    private fun setNoteNameManual(harmonica: Harmonica, holeNo: Int, withAnimation: Boolean) {
        targetMidiNo = if (holeNo >= 6) harmonica.midiNoDraw!![holeNo] else harmonica.midiNoBlow!![holeNo]
        val overalpha = Harmonica.alphaDrawingLabelsOver(holeNo)
        tvNote.forEachIndexed { i, note ->
            note?.alpha = 0.0f
            note?.text = Note.getNote(targetMidiNo + i).label()
        }
        ivGauge.alpha = 0f
        // The image depends on both stimmung and hole, so a stimmung change takes effect on the
        // next call.
        ivGauge.setImageResource(Harmonica.overGaugeImage(stimmung, holeNo))

        if (withAnimation) {
            tvNote.forEachIndexed { i, note ->
                val animator = ValueAnimator.ofFloat(0f, overalpha[i])
                animator.setDuration(300)
                animator.start()
                animator.addUpdateListener { note?.alpha = it.animatedValue as Float }
            }
            val animator =  ValueAnimator.ofFloat(0f, 1f)
            animator.setDuration(300)
            animator.start()
            animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animator: ValueAnimator) {
                    ivGauge.alpha = animator.animatedValue as Float
                }
            })
        } else {
            tvNote.forEachIndexed { i, note ->
                note?.alpha = overalpha[i]
            }
            ivGauge.alpha = 1f
        }
    }

    /**
     * The animated branch fades out both the labels and the gauge; the non-animated branch clears
     * only the labels and leaves ivGauge's alpha as it is.
     */
    private fun dismissNoteNameManual(holeNo: Int, withAnimation: Boolean) {

        val overalpha = Harmonica.alphaDrawingLabelsOver(holeNo)

        if (withAnimation) {
            tvNote.forEachIndexed { i, note ->
                val animator = ValueAnimator.ofFloat(overalpha[i], 0f)
                animator.setDuration(200)
                animator.start()
                animator.addUpdateListener { note?.alpha = it.animatedValue as Float }
            }
            val animator =  ValueAnimator.ofFloat(1f, 0f)
            animator.setDuration(200)
            animator.start()
            animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animator: ValueAnimator) {
                    ivGauge.alpha = animator.animatedValue as Float
                }
            })
        } else {
            tvNote.forEachIndexed { i, note ->
                note?.alpha = 0f
            }
        }
    }

    /**
     * Redraws labels and gauge for a new auto-mode channel; equal channels (by ==) return early.
     * The note base comes from midiNoDraw for hole 6 and up and from midiNoBlow otherwise,
     * whatever after.breath is.
     */
    private fun setNoteNameAuto(harmonica: Harmonica, before: Channel?, after: Channel) {
        if (before == after) return

        val afterMidiNo = if (after.holeNo >= 6) harmonica.midiNoDraw!![after.holeNo] else harmonica.midiNoBlow!![after.holeNo]
        val overalpha = Harmonica.alphaDrawingLabelsOver(after.holeNo)

        // With a previous channel, each label fades out over 200 ms and its text and alpha are
        // swapped in onAnimationEnd. The gauge fades out, changes image, then fades back in over
        // 300 ms, so the new content appears only after the old has gone.
        if (before != null) {
            val beforeAlpha = Harmonica.alphaDrawingLabelsOver(before.holeNo)
            tvNote.forEachIndexed { i, note ->
                val animator = ValueAnimator.ofFloat(beforeAlpha[i], 0f)
                animator.setDuration(200)
                animator.addUpdateListener { note?.alpha = it.animatedValue as Float }
                animator.addListener(object: Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {}
                    override fun onAnimationEnd(animation: Animator?) {
                        note?.text = Note.getNote(afterMidiNo + i).label()
                        note?.alpha = overalpha[i]
                    }
                    override fun onAnimationCancel(animation: Animator?) {}
                    override fun onAnimationRepeat(animation: Animator?) {}
                })
                animator.start()
            }
            val animator =  ValueAnimator.ofFloat(1f, 0f)
            animator.setDuration(200)
            animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator?) {
                    ivGauge.alpha = animation?.animatedValue as Float
                }
            })

            animator.addListener(object: Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {
                    ivGauge.setImageResource(Harmonica.overGaugeImage(stimmung, after.holeNo))
                    val animator =  ValueAnimator.ofFloat(0f, 1f)
                    animator.setDuration(300)
                    animator.start()
                    animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(animator: ValueAnimator) {
                            ivGauge.alpha = animator.animatedValue as Float
                        }
                    })
                }
                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {}
            })
            animator.start()

        } else {
            // With no previous channel, nothing is on screen, so the text is set first and then
            // faded in.
            tvNote.forEachIndexed { i, note ->
                note?.text = Note.getNote(afterMidiNo + i).label()
            }

            tvNote.forEachIndexed { i, note ->
                val animator = ValueAnimator.ofFloat(0f, overalpha[i])
                animator.setDuration(300)
                animator.start()
                animator.addUpdateListener { note?.alpha = it.animatedValue as Float }
            }

            ivGauge.setImageResource(Harmonica.overGaugeImage(stimmung, after.holeNo))
            val animator =  ValueAnimator.ofFloat(0f, 1f)
            animator.setDuration(300)
            animator.start()
            animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animator: ValueAnimator) {
                    ivGauge.alpha = animator.animatedValue as Float
                }
            })
        }
    }

    /**
     * Hides the auto-mode labels and gauge; only a non-null previous channel with animation fades
     * them, and every other case zeroes them at once.
     */
    private fun dismissNoteNameAuto(before: Channel?, withAnimation: Boolean) {

        if (before != null) {
            if (withAnimation) {
                val beforeAlpha = Harmonica.alphaDrawingLabelsOver(before.holeNo)
                tvNote.forEachIndexed { i, note ->
                    val animator = ValueAnimator.ofFloat(beforeAlpha[i], 0f)
                    animator.setDuration(200)
                    animator.start()
                    animator.addUpdateListener { note?.alpha = it.animatedValue as Float }
                }
                val animator =  ValueAnimator.ofFloat(1f, 0f)
                animator.setDuration(200)
                animator.start()
                animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animator: ValueAnimator) {
                        ivGauge.alpha = animator.animatedValue as Float
                    }
                })

            } else {
                tvNote.forEach { it?.alpha = 0f }
                ivGauge.alpha = 0f
            }
        } else {
            tvNote.forEach { it?.alpha = 0f }
            ivGauge.alpha = 0f
        }
    }

    // hole の blow / draw マークの表示切り替え
    private fun setChanelMark(before: Int, after: Int, withAnimation: Boolean) {
        // -1 matches no hole, so callers use it to only fade out or only fade in. For holes above
        // 5 the draw mark is used, otherwise the blow mark. The non-animated branch shows only
        // "after" and hides all the rest.
        if (withAnimation) {
            for (i in 0..9) {
                when(i) {
                    before -> {
                        val animator = ValueAnimator.ofFloat(1f, 0f)
                        animator.setDuration(300)
                        animator.start()
                        animator.addUpdateListener {
                            if (i > 5) ivHoleDraw[i]?.alpha = it.animatedValue as Float
                            else ivHoleBlow[i]?.alpha = it.animatedValue as Float
                        }
                    }
                    after -> {
                        val animator = ValueAnimator.ofFloat(0f, 1f)
                        animator.setDuration(300)
                        animator.start()
                        animator.addUpdateListener {
                            if (i > 5) ivHoleDraw[i]?.alpha = it.animatedValue as Float
                            else ivHoleBlow[i]?.alpha = it.animatedValue as Float
                        }
                    }
                    else -> {
                        ivHoleDraw[i]?.alpha = 0f
                        ivHoleBlow[i]?.alpha = 0f
                    }
                }
            }
        } else {
            for (i in 0..9) {
                when(i) {
                    after -> {
                        if(i > 5) {
                            ivHoleDraw[i]?.alpha = 1f
                            ivHoleBlow[i]?.alpha = 0f
                        } else {
                            ivHoleDraw[i]?.alpha = 0f
                            ivHoleBlow[i]?.alpha = 1f
                        }
                    }
                    else -> {
                        ivHoleDraw[i]?.alpha = 0f
                        ivHoleBlow[i]?.alpha = 0f
                    }
                }
            }
        }

    }

    /**
     * Picks the blow or draw mark from each channel's breath. If both channels share a hole
     * number, the before branch wins; pitchFunction calls this only when the hole number has
     * changed.
     */
    private fun setChannelMarkAuto(before: Channel?, after: Channel) {
        if (before == after) return

        if (before != null) {
            for (i in 0..9) {
                when(i) {
                    before.holeNo -> {
                        val animator = ValueAnimator.ofFloat(1f, 0f)
                        animator.setDuration(300)
                        animator.start()
                        animator.addUpdateListener {
                            if (before.breath == Breath.DRAW) ivHoleDraw[i]?.alpha = it.animatedValue as Float
                            else ivHoleBlow[i]?.alpha = it.animatedValue as Float
                        }
                    }
                    after.holeNo -> {
                        val animator = ValueAnimator.ofFloat(0f, 1f)
                        animator.setDuration(300)
                        animator.start()
                        animator.addUpdateListener {
                            if (after.breath == Breath.DRAW) ivHoleDraw[i]?.alpha = it.animatedValue as Float
                            else ivHoleBlow[i]?.alpha = it.animatedValue as Float
                        }
                    }
                    else -> {
                        ivHoleDraw[i]?.alpha = 0f
                        ivHoleBlow[i]?.alpha = 0f
                    }
                }
            }
        } else {
            for (i in 0..9) {
                when(i) {
                    after.holeNo -> {
                        val animator = ValueAnimator.ofFloat(0f, 1f)
                        animator.setDuration(300)
                        animator.start()
                        animator.addUpdateListener {
                            if (after.breath == Breath.DRAW) ivHoleDraw[i]?.alpha = it.animatedValue as Float
                            else ivHoleBlow[i]?.alpha = it.animatedValue as Float
                        }
                    }
                    else -> {
                        ivHoleDraw[i]?.alpha = 0f
                        ivHoleBlow[i]?.alpha = 0f
                    }
                }
            }
        }
    }

    /**
     * Finds the mark to fade by comparing before with a newly built Channel(i, BLOW) and
     * Channel(i, DRAW), so it relies on Channel equality by value; every other mark is zeroed.
     */
    private fun dismissChannelMarkAuto(before: Channel?, withAnimation: Boolean) {
        if (before != null) {
            if (withAnimation) {
                for (i in 0..9) {
                    when (before) {
                        Channel(i, Breath.BLOW) -> {
                            val animator = ValueAnimator.ofFloat(1f, 0f)
                            animator.setDuration(300)
                            animator.start()
                            animator.addUpdateListener { ivHoleBlow[i]?.alpha = it.animatedValue as Float }
                        }
                        Channel(i, Breath.DRAW) -> {
                            val animator = ValueAnimator.ofFloat(1f, 0f)
                            animator.setDuration(300)
                            animator.start()
                            animator.addUpdateListener { ivHoleDraw[i]?.alpha = it.animatedValue as Float }
                        }
                        else -> {
                            ivHoleBlow[i]?.alpha = 0f
                            ivHoleDraw[i]?.alpha = 0f
                        }
                    }
                }

            } else {
                for (i in 0..9) {
                    ivHoleBlow[i]?.alpha = 0f
                    ivHoleDraw[i]?.alpha = 0f
                }
            }

        } else {
            for (i in 0..9) {
                ivHoleBlow[i]?.alpha = 0f
                ivHoleDraw[i]?.alpha = 0f
            }
        }
    }

    /**
     * The enabled state changes at once, while alpha moves between 0 and 0.5; disabled buttons end
     * fully transparent.
     */
    private fun setHoleButtons(enable: Boolean, withAnimation: Boolean) {
        btHole.forEach { it?.isEnabled = enable }
        if (withAnimation) {
            if (enable) {
                btHole.forEach { button ->
                    val animator = ValueAnimator.ofFloat(0f, 0.5f)
                    animator.setDuration(300)
                    animator.start()
                    animator.addUpdateListener { button?.alpha = it.animatedValue as Float }
                }
            } else {
                btHole.forEach{ button ->
                    val animator = ValueAnimator.ofFloat(0.5f, 0f)
                    animator.setDuration(300)
                    animator.start()
                    animator.addUpdateListener { button?.alpha = it.animatedValue as Float }
                }
            }
        } else {
            if (enable) btHole.forEach { it?.alpha = 0.5f }
            else btHole.forEach { it?.alpha = 0f }
        }
    }

    /**
     * Rebuilds the whole screen from fields without animation; called from onResume and after a
     * spinner choice. Auto mode resets posGaugeY to 0 before the gauge is placed, and dotGap uses
     * clGauge's height from the last layout.
     */
    private fun screenItemStettings() {

        spHarmonicaName.setSelection(selectedHarmonicaIndex)
        ivDot.alpha = 0f
        setStimmungLabel(isManualMode)
        setHoleButtons(isManualMode, false)
        swMode.isChecked = isManualMode

        if (isManualMode) {
            setNoteNameManual(harmonicas[selectedHarmonicaIndex], selectedHoleNo, false)
            setChanelMark(-1, selectedHoleNo, false)
        } else {
            posGaugeY = 0f
            dismissNoteNameManual(selectedHoleNo, false)
            setChanelMark(-1, -1, false)
        }
        clGauge.translationY = posGaugeY

        dotGap = clGauge.height * 0.88125f
    }

    private var refPitchOffsetAuto = 0f
    /**
     * Returns 12·log2(440 / ref), the semitone distance from ref to 440 Hz. For example, 430 Hz
     * gives about +0.398, and 440 returns exactly 0 without computing.
     */
    private fun calcReferencePitchOffset(refPitchAuto: Int): Float {
        return if (refPitchAuto == 440) {
            0f
        } else {
            log2((440.0 / refPitchAuto).pow(12.0)).toFloat() // midi : 440を基準とする周波数のnoteNo.(int)だったので，440に直す場合は半音の差を足してあげる
        }
    }

    /**
     * Also records the playing state under "metronome is playing" in the shared preferences.
     */
    private fun sendPdMetronomeStart(isPlaying: Boolean) {
        if (isPlaying) PdBase.sendBang("metronome_start")
        else PdBase.sendBang("metronome_stop")
        var editor = activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)?.edit()
        editor?.putBoolean("metronome is playing", isPlaying)?.commit()
    }

    /**
     * Each beat bang sets the LED to full alpha and fades it to 0 over 280 ms;
     * flashMetronomeAccent does the same for the accent LED.
     */
    internal fun flashMetronomeBeat() {
        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.setDuration(280)
        animator.start()
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                ivMetoronomeLedBeat.alpha = animator.animatedValue as Float
            }
        })
    }

    internal fun flashMetronomeAccent(){
        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.setDuration(280)
        animator.start()
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                ivMetoronomeLedAccent.alpha = animator.animatedValue as Float
            }
        })
    }

    /**
     * Builds fresh adapters on every resume and registers them with the dispatcher the activity
     * supplies; with no dispatcher, nothing is registered and no Pure Data data arrives.
     */
    private fun addPdListener() {
        listenerPitch = PdListenerAdapter()
        listenerAmplitude = PdListenerAdapter()
        listenerMetronomeBeat =  PdListenerAdapter()
        listenerMetronomeAccent = PdListenerAdapter()
        val dispatcher = overFragmentListener?.passPdUiDispatcherToOverFragment()
        dispatcher?.addListener("out_pitchs_bending", listenerPitch)
        dispatcher?.addListener("out_amps_bending", listenerAmplitude)
        dispatcher?.addListener("metronome_led_beat", listenerMetronomeBeat)
        dispatcher?.addListener("metronome_led_accent", listenerMetronomeAccent)
    }

    /**
     * Removes the instances stored by addPdListener, so it must follow a matching addPdListener
     * call.
     */
    private fun removePdListener() {
        val dispatcher =  overFragmentListener?.passPdUiDispatcherToOverFragment()
        dispatcher?.removeListener("out_pitchs_bending", listenerPitch)
        dispatcher?.removeListener("out_amps_bending", listenerAmplitude)
        dispatcher?.removeListener("metronome_led_beat", listenerMetronomeBeat)
        dispatcher?.removeListener("metronome_led_accent", listenerMetronomeAccent)
    }

    /**
     * Spinner positions match harmonicas indexes, so the choice is saved by keyId and the screen
     * is redrawn for the new harmonica.
     */
    private inner class spinnerItemSelectedListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            when(parent?.id) {
                R.id.over_spinner_harmonica_name-> {
                    selectedHarmonicaIndex = position
                    setHarmonica(harmonicas[selectedHarmonicaIndex].keyId)
                    screenItemStettings()
                }
                else -> {}
            }
        }
        override fun onNothingSelected(parent: AdapterView<*>?) { }
    }

    private inner class buttonClickListner : View.OnClickListener {
        override fun onClick(v: View?) {

            // A click on the hole already chosen does nothing. Otherwise, setChanelMark needs the
            // old selectedHoleNo to fade its mark, so setPreference, which overwrites it, must
            // come last.
            fun setHoleNumber(holeNo: Int) {
                if(holeNo != selectedHoleNo) {
                    setNoteNameManual(harmonicas[selectedHarmonicaIndex], holeNo, true)
                    setChanelMark(selectedHoleNo, holeNo, true)
                    setPreference(holeNo)

                }

            }

            when (v?.id) {
                R.id.over_button_channel_0-> setHoleNumber(0)
                R.id.over_button_channel_1-> setHoleNumber(1)
                R.id.over_button_channel_2-> setHoleNumber(2)
                R.id.over_button_channel_3-> setHoleNumber(3)
                R.id.over_button_channel_4-> setHoleNumber(4)
                R.id.over_button_channel_5-> setHoleNumber(5)
                R.id.over_button_channel_6-> setHoleNumber(6)
                R.id.over_button_channel_7-> setHoleNumber(7)
                R.id.over_button_channel_8-> setHoleNumber(8)
                R.id.over_button_channel_9-> setHoleNumber(9)
                // Opens the manual or auto settings screen to match the current mode, tagging the
                // intent with this tab as its caller.
                R.id.over_button_settings-> {
                    if (isManualMode) {
                        val intent = Intent(activity?.applicationContext , ActivitySettingsBendingManual::class.java)
                        intent.putExtra("ActivityCallFrom", TabPage.OVER_BENDING_TRAINER)
                        startActivity(intent)
                    }
                    else {
                        val intent = Intent(activity?.applicationContext , ActivitySettingsBendingAuto::class.java)
                        intent.putExtra("ActivityCallFrom", TabPage.OVER_BENDING_TRAINER)
                        startActivity(intent)
                    }
                }
                R.id.over_button_metronome-> {
                    val intent = Intent(activity?.applicationContext , ActivityMetronome::class.java).apply{
                        putExtra("ActivityCallFrom", TabPage.OVER_BENDING_TRAINER)
                    }
                    startActivity(intent)
                }
            }
        }

    }

    /**
     * Switching to manual shows the current hole's labels and mark. Switching to auto hides them
     * and slides the gauge back to 0 over 260 ms. posGaugeY is set to 0 at once, so a drag or
     * onStop during the slide already uses 0.
     */
    inner class switchCheckedChangeListner : CompoundButton.OnCheckedChangeListener {
        val fragment = this@OverFragment
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            when (buttonView?.id) {
                R.id.over_switch_mode -> {
                    if(isChecked) {
                        setNoteNameManual(harmonicas[selectedHarmonicaIndex], selectedHoleNo, true)
                        setChanelMark(-1, selectedHoleNo, true)
                    } else {
                        dismissNoteNameManual(selectedHoleNo, true)
                        setChanelMark(selectedHoleNo, -1, true)

                        val animator = ValueAnimator.ofFloat(posGaugeY, 0f)
                        animator.setDuration(260)
                        animator.start()
                        animator.addUpdateListener { clGauge.translationY = it.animatedValue as Float }

                        posGaugeY = 0f
                    }
                    setStimmungLabel(isChecked)
                    setHoleButtons(isChecked, true)
                    setPreference(isChecked)
                }
            }
        }
    }

    /**
     * Floats are dropped while the finger is on the dot band, so the dot and labels follow only
     * the touch then.
     */
    inner class PdListenerAdapter : PdListener.Adapter() {
        override fun receiveFloat(source: String?, x: Float) {
            if (inDotArea) return
            // Each value is posted to the UI thread before any view is touched.
            // activity!! requires the fragment to be attached; the listeners are removed
            // in onPause.
            when(source) {
                "out_pitchs_bending" ->  activity!!.runOnUiThread { pitchFunction(x, targetMidiNo.toFloat()) }
                "out_amps_bending" ->  activity!!.runOnUiThread { amplitudeFunction(x) }
            }
        }

        /**
         * Metronome bangs are not filtered by inDotArea, so the LEDs keep flashing during a touch.
         */
        override fun receiveBang(source: String?) {
            when(source) {
                "metronome_led_beat" -> activity!!.runOnUiThread { flashMetronomeBeat() }
                "metronome_led_accent" -> activity!!.runOnUiThread { flashMetronomeAccent() }
            }
        }

    }

    /**
     * Maps the smoothed amplitude to dot alpha as (a − 60) / 40: 80 gives 0.5, and 60 or less
     * hides the dot, while 100 or more shows it fully after clamping.
     */
    internal fun amplitudeFunction(x: Float) {
        amplitude = movingAverageAmp.average(x)
        val alphaDot = (amplitude - 60f) / 40f
        dotApprearing(alphaDot)
    }

    /**
     * Clamps the alpha to 0..1 and fades from the last target over 500 ms; the target is stored at
     * once so overlapping calls chain.
     */
    private fun dotApprearing(alphaDot: Float) {
        var point = alphaDot
        if (point <= 0f) point = 0f
        if (point >= 1f) point = 1f
        val animator = ValueAnimator.ofFloat(beforeAlphaDot, point)
        animator.setDuration(500)
        animator.start()
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                ivDot.alpha = animator.animatedValue as Float
            }
        })
        beforeAlphaDot = point
    }

    /**
     * Smooths the pitch with the median and then the average. Manual mode compares it with the
     * given target. Auto mode acts only above amplitude 60: it shifts the pitch by the reference
     * offset, asks the harmonica for a target hole, and either redraws for the resulting channel
     * or, when there is no target, hides everything and clears oldTargetChannel.
     */
    internal fun pitchFunction(pitch: Float, midiNoFrequencyTarget:Float) {
        val pitchMedian = movingMedianPitch.median(pitch)
        val pitchAvarage = movingAveragePitch.average(pitchMedian)
        if(isManualMode) {
            dotMoving(pitchAvarage, midiNoFrequencyTarget)
        } else {
            if(amplitude > 60f) {
                val h = harmonicas[selectedHarmonicaIndex]
                val p = pitchAvarage + refPitchOffsetAuto
                h.overTarget(p)?.let { t ->
                    val serialHoleNo = movingSerialHoleNo.serial(t.holeNo)
                    val afterChannel = h.overChannel(serialHoleNo)
                    // Only hole numbers are compared, so a change of breath on the same hole does
                    // not redraw labels or marks.
                    if(oldTargetChannel?.holeNo != serialHoleNo) {
                        setNoteNameAuto(h, oldTargetChannel, afterChannel)
                        setChannelMarkAuto(oldTargetChannel, afterChannel)
                    }

                    oldTargetChannel = afterChannel

                    // The dot is measured against the channel's own blow or draw note, using the
                    // offset-corrected pitch p.
                    when (afterChannel.breath) {
                        Breath.BLOW -> dotMoving(p, h.midiNoBlow!![afterChannel.holeNo].toFloat())
                        Breath.DRAW -> dotMoving(p, h.midiNoDraw!![afterChannel.holeNo].toFloat())
                    }
                } ?: run {
                    dismissNoteNameAuto(oldTargetChannel, true)
                    dismissChannelMarkAuto(oldTargetChannel, true)
                    oldTargetChannel = null
                }

            } else {
                dismissNoteNameAuto(oldTargetChannel, true)
                dismissChannelMarkAuto(oldTargetChannel, true)
                oldTargetChannel = null
            }
        }

    }

    /**
     * Offset = target − pitch, clamped to −6..1 semitones, times heightBase / 7 pixels. For
     * example, with heightBase 700, a pitch 1.5 above target gives −150 px, and one 10 below is
     * clamped to +100 px.
     */
    private fun dotMoving(pitch: Float, target: Float) {
        var p = target - pitch
        if (p <= -6f) p = -6f
        if (p >= 1f) p = 1f
        val beforeYRate = yRate
        yRate = p
        val animator = ValueAnimator.ofFloat(beforeYRate, yRate)
        animator.setDuration(500)
        animator.start()
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                ivDot.translationY = (heightBase / 7f) * (animator.animatedValue as Float)
            }
        })
    }
}
