/*
 * Drives a bending-practice screen for half-valved harmonicas, with two modes chosen by a switch.
 * In manual mode the user picks a hole with ten buttons, and the touch pad sends fractional MIDI
 * numbers to Pure Data tone-generator receivers while a dot and a draggable gauge follow the
 * finger. In auto mode, Pd pitch and amplitude messages arrive through PdListenerAdapter and are
 * smoothed. They are then mapped to a harmonica channel and shown as animated note labels, hole
 * marks and a dot offset from the channel's note. onResume must run first: it registers the Pd
 * listeners, reloads preferences, picks the harmonica and redraws the screen, and onPause removes
 * the listeners again. Mode, hole, harmonica key and gauge offset are kept in private shared
 * preferences.
 */
package jp.elvirex.android.music.bendingtrainer.ui.half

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

import kotlin.math.log2
import kotlin.math.pow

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
import jp.elvirex.android.music.bendingtrainer.model.HarmonicaHalfValved
import jp.elvirex.android.music.bendingtrainer.model.MovingAverage
import jp.elvirex.android.music.bendingtrainer.model.MovingMedian
import jp.elvirex.android.music.bendingtrainer.model.MovingSerial

import org.puredata.core.PdBase
import org.puredata.core.PdListener

/**
 * Acts as its own touch listener for the pad. Every view field is bound in onCreateView, so any
 * method that touches a view relies on onCreateView having run first.
 */
class HalfFragment : Fragment(), View.OnTouchListener {
    /* If attach an activity, fragment put it on the variable */
    var halfFragmentListener: HalfFragmentListener? = null
    /* UI */
    private lateinit var tvStimmung: TextView
    /**
     * LED images whose alpha is flashed from 1 down to 0 over 280 ms each time Pd sends a beat or
     * accent bang.
     */
    private lateinit var ivMetoronomeLedBeat: ImageView
    private lateinit var ivMetoronomeLedAccent: ImageView
    private lateinit var vwTouchPad: View
    /**
     * Moved vertically by two independent paths: moveDot while the finger is on the pad, and
     * dotMoving from detected pitch. Its alpha is driven only through dotApprearing.
     */
    private lateinit var ivDot: ImageView
    /**
     * Container that gauge drags translate. Its height divided by five is the pixel step used by
     * the clamps in moveDot and moveGauge and by dotGap.
     */
    internal lateinit var clGauge: ConstraintLayout
    internal lateinit var ivGauge: ImageView
    /**
     * Four note labels; label j shows the note j semitones below the current target note.
     */
    private val tvNote = arrayOfNulls<TextView>(4)
    private lateinit var spHarmonicaName: Spinner
    /**
     * Indexed by hole 0 to 9. Manual marks use the blow row for holes 0 to 5 and the draw row for
     * 6 to 9, while auto marks pick the row from the channel's breath.
     */
    val ivHoleBlow = arrayOfNulls<ImageView>(10)
    val ivHoleDraw = arrayOfNulls<ImageView>(10)
    /**
     * Hole selector buttons. They are enabled and shown at alpha 0.5 only in manual mode;
     * otherwise they are disabled at alpha 0.
     */
    private val btHole = arrayOfNulls<Button>(10)
    private lateinit var ibSettings: ImageButton
    private lateinit var ibMetronome: ImageButton
    private lateinit var swMode: Switch
    /* Pd Listener */
    private var listenerPitch: PdListener? = null
    private var listenerAmplitude: PdListener? = null
    private var listenerMetronomeBeat: PdListener? = null
    private var listenerMetronomeAccent: PdListener? = null
    /* Preference */
    private var selectedHarmonicaIndex = 0
    private var selectedHoleNo = 0
    /**
     * True means manual mode and matches the checked state of swMode.
     */
    private var isManualMode = true
    /**
     * Frequency of A in hertz, used only in auto mode; onResume turns it into refPitchOffsetAuto.
     */
    private var referencePitchAuto = 440
    internal var stimmung = Stimmung.JUSTiNTONATION_MAJOR
    private var volume = 0
    /**
     * Gauge offset in pixels. It is persisted in onStop, and reset to 0 whenever auto mode is
     * shown or switched to.
     */
    private var posGaugeY = 0f // [px]
    /* Logic - auto */
    private var harmonicas: List<HarmonicaHalfValved> = emptyList()
    /**
     * Semitone correction added to the smoothed pitch before the channel lookup in auto mode; it
     * is 0 for 440 Hz.
     */
    private var refPitchOffsetAuto = 0f
    val movingMedianPitch = MovingMedian(arraySize = 11) // Window width of median filter
    val movingAveragePitch = MovingAverage(arraySize = 8) // Window width of moving average of pitch
    var movingSerialHoleNo = MovingSerial(threshold = 3) // Window width of stability determination of hole No.
    /**
     * Smooths the raw amplitude before it sets the dot alpha and gates channel detection.
     */
    var movingAverageAmp =      MovingAverage(arraySize = 8)
    /**
     * Last smoothed amplitude. pitchFunction reads it as a gate, so it lags by whichever amplitude
     * message arrived last.
     */
    var amplitude = 0f
    /**
     * Channel currently displayed in auto mode. Null means nothing is shown, which makes the next
     * detection fade labels in instead of cross-fading them.
     */
    var oldTargetChannel: Channel? = null
    /* Logic - Manual */
    private var targetMidiNo = 0
    /**
     * Pixel offset subtracted from the touch y before it is turned into a dot position or pitch;
     * screenItemStettings sets it to 1.17 gauge steps.
     */
    private var dotGap  = 0f// [px]
    /**
     * Finger y at the previous gauge-drag event; moveGauge moves the gauge by the difference and
     * then stores the new y.
     */
    var touchGaugeY = 0f // [px]
    /**
     * True while the finger drives the dot and tone. While it is set, PdListenerAdapter drops
     * pitch and amplitude input so the two sources do not fight over ivDot.
     */
    private var inDotArea = false
    private var inGaugeArea = false
    /**
     * Alpha that the last dot fade was heading to; the next fade starts from it instead of reading
     * ivDot.alpha.
     */
    var beforeAlphaDot = 0f
    /**
     * Translation last requested by moveDot, used as the start of the next dot animation.
     */
    private var posDotY = 0f // [px]
    /**
     * Height of the gauge base frame, refreshed on every layout pass. One fifth of it equals one
     * semitone for the tone generator and for dotMoving.
     */
    var heightBase = 0f // [px]
    /**
     * Semitone offset last passed to dotMoving, always within -1 to 4, and used as the start of
     * its next animation.
     */
    var yRate = 0f
    /* Life Cycle Event ********************************************************/
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws when the host activity does not implement HalfFragmentListener, because the Pd
        // dispatcher is fetched through that interface.
        if (context is HalfFragmentListener) halfFragmentListener = context
        else throw ClassCastException("$context must implement HalfFragmentListener")
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_half, container, false)
        // Find Fragment's Components
        val flGaugeBase = view.findViewById<FrameLayout>(R.id.half_gauge_base)
        // This listener is never removed, so heightBase follows every later layout pass; it stays
        // 0 until the first one.
        flGaugeBase.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                heightBase = flGaugeBase.height.toFloat()
            }
        })
        tvStimmung = view.findViewById(R.id.half_stimmung)
        ivMetoronomeLedBeat =       view.findViewById(R.id.half_metronome_led_beat)
        ivMetoronomeLedAccent =     view.findViewById(R.id.half_metronome_led_accent)
        vwTouchPad =                view.findViewById(R.id.half_touch_pad)
        ivDot =                     view.findViewById(R.id.half_dot)
        clGauge =                   view.findViewById(R.id.half_gauge)
        ivGauge =                   view.findViewById(R.id.half_gauge_image)
        tvNote[0] =                 view.findViewById(R.id.half_note_0)
        tvNote[1] =                 view.findViewById(R.id.half_note_1)
        tvNote[2] =                 view.findViewById(R.id.half_note_2)
        tvNote[3] =                 view.findViewById(R.id.half_note_3)
        spHarmonicaName =   view.findViewById(R.id.half_harmonica_name)
        ivHoleBlow[0]   = view.findViewById(R.id.half_blow_0)
        ivHoleBlow[1]   = view.findViewById(R.id.half_blow_1)
        ivHoleBlow[2]   = view.findViewById(R.id.half_blow_2)
        ivHoleBlow[3]   = view.findViewById(R.id.half_blow_3)
        ivHoleBlow[4]   = view.findViewById(R.id.half_blow_4)
        ivHoleBlow[5]   = view.findViewById(R.id.half_blow_5)
        ivHoleBlow[6]   = view.findViewById(R.id.half_blow_6)
        ivHoleBlow[7]   = view.findViewById(R.id.half_blow_7)
        ivHoleBlow[8]   = view.findViewById(R.id.half_blow_8)
        ivHoleBlow[9]   = view.findViewById(R.id.half_blow_9)
        ivHoleDraw[0]   = view.findViewById(R.id.half_draw_0)
        ivHoleDraw[1]   = view.findViewById(R.id.half_draw_1)
        ivHoleDraw[2]   = view.findViewById(R.id.half_draw_2)
        ivHoleDraw[3]   = view.findViewById(R.id.half_draw_3)
        ivHoleDraw[4]   = view.findViewById(R.id.half_draw_4)
        ivHoleDraw[5]   = view.findViewById(R.id.half_draw_5)
        ivHoleDraw[6]   = view.findViewById(R.id.half_draw_6)
        ivHoleDraw[7]   = view.findViewById(R.id.half_draw_7)
        ivHoleDraw[8]   = view.findViewById(R.id.half_draw_8)
        ivHoleDraw[9]   = view.findViewById(R.id.half_draw_9)
        btHole[0]       = view.findViewById(R.id.half_button_channel_0)
        btHole[1]       = view.findViewById(R.id.half_button_channel_1)
        btHole[2]       = view.findViewById(R.id.half_button_channel_2)
        btHole[3]       = view.findViewById(R.id.half_button_channel_3)
        btHole[4]       = view.findViewById(R.id.half_button_channel_4)
        btHole[5]       = view.findViewById(R.id.half_button_channel_5)
        btHole[6]       = view.findViewById(R.id.half_button_channel_6)
        btHole[7]       = view.findViewById(R.id.half_button_channel_7)
        btHole[8]       = view.findViewById(R.id.half_button_channel_8)
        btHole[9]       = view.findViewById(R.id.half_button_channel_9)
        ibSettings = view.findViewById(R.id.half_button_settings)
        ibMetronome = view.findViewById(R.id.half_button_metronome)
        swMode =                    view.findViewById(R.id.half_switch_mode)

        // Set Listeners and Adapters to Fragment's Components
        vwTouchPad.setOnTouchListener(this)
        // Must run before the names are built. Names are added in list order, so a spinner
        // position equals an index into harmonicas.
        getAllHarmonicas()
        val harmonicaNames: MutableList<String> = ArrayList()
        for (halfValved in harmonicas) harmonicaNames.add(halfValved.name)
        // Requires an attached activity; the !! throws if the activity or its application context
        // is null.
        val adapter = ArrayAdapter<String>(activity?.applicationContext!!, R.layout.spinner_harmonica_name, harmonicaNames)
        adapter.setDropDownViewResource(R.layout.spinner_harmonica_name_dropdown)
        spHarmonicaName.adapter = adapter
        // Each button gets its own listener instance; all of them dispatch on the clicked view's
        // id.
        for (bt in btHole) bt?.setOnClickListener(buttonClickListner())
        ibSettings.setOnClickListener(buttonClickListner())
        ibMetronome.setOnClickListener(buttonClickListner())
        // Because this is registered before onResume, the isChecked assignment in
        // screenItemStettings also runs it whenever the stored mode differs from the switch's
        // current state.
        swMode.setOnCheckedChangeListener(switchCheckedChangeListner())
        return view
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }
    override fun onStart() {
        super.onStart()
        // Each start sends metronome_stop to Pd and stores "metronome is playing" as false.
        sendPdMetronomeStart(false)
    }
    override fun onResume() {
        super.onResume()
        // Order matters: getPreference must precede the offset (it reads referencePitchAuto), and
        // getHarmonica must precede screenItemStettings (it reads selectedHarmonicaIndex).
        addPdListener()
        getPreference()
        refPitchOffsetAuto = calcReferencePitchOffset(referencePitch = referencePitchAuto)
        getHarmonica()
        toneGeneratorVolume(volume = volume)
        screenItemStettings()
        // Set here, not in onCreateView: the tab's enter animation lays the spinner out before
        // onResume, and that first selection (position 0) would overwrite the stored key and mode.
        spHarmonicaName.onItemSelectedListener = spinnerItemSelectedListener()
    }
    override fun onPause() {
        super.onPause()
        // From here until the next onResume, no Pd message reaches pitchFunction,
        // amplitudeFunction or the LED flashers.
        removePdListener()
    }
    override fun onStop() {
        super.onStop()
        // Only the gauge offset is saved here; hole, mode and harmonica key are written as soon as
        // they change.
        setPreference(posGaugeY)
    }
    override fun onDestroy() {
        super.onDestroy()
    }
    override fun onDetach() {
        super.onDetach()
    }

    /* Database *****************************************************************/
    private fun getAllHarmonicas() {
        // With no attached activity the helper is null, nothing is read, and harmonicas keeps its
        // previous contents, which start as an empty list.
        val dh =
            if (activity == null || activity?.applicationContext == null) null
            else DatabaseOpenHelper(activity!!.applicationContext)
        val db = dh?.readableDatabase
        if (db != null) {
            val dao = DaoHarmonicaDb(db)
            harmonicas = dao.getAllHalfValved()
        }
        // The helper is closed right after the list is read, so the list must not depend on an
        // open database.
        dh?.close()
    }

    /* Preference ***************************************************************/
    private fun getHarmonica() {
        // Finds the index whose keyId equals the stored key id, defaulting to 8 when none is
        // stored. If several entries match, the loop keeps the last one.
        val pref =
            activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
        val defaultKeyId = 8
        var isValidPref = false
        if (pref != null) {
            val pre_harmonica_key_id = pref.getInt("half harmonica key id", defaultKeyId)
            for (j: Int in harmonicas.indices) {
                if (harmonicas[j].keyId == pre_harmonica_key_id) {
                    isValidPref = true
                    selectedHarmonicaIndex = j
                }
            }
        }
        // Fall back to the C harmonica when the stored key is unknown
        if (isValidPref.not()) {
            // If no entry is named C either, selectedHarmonicaIndex keeps its previous value,
            // which is 0 on the first resume.
            for (j: Int in harmonicas.indices) {
                if (harmonicas[j].name == "C") {
                    selectedHarmonicaIndex = j
                }
            }
        }
    }
    /**
     * The key id is stored rather than the position, so a stored choice still resolves if the list
     * order changes. commit writes synchronously on the calling thread.
     */
    private fun setHarmonica(keyId: Int) {
        val pref =
            activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
        val editor = pref?.edit()
        if (editor != null) {
            editor.putInt("half harmonica key id", keyId)
            editor.commit()
        }
    }
    /**
     * Defaults when a key is absent: hole 0, manual mode, 440 Hz, stimmung index 0, gauge offset 0
     * and volume 30.
     */
    private fun getPreference() {
        val pref =
            activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
        if (pref != null) {
            selectedHoleNo = pref.getInt("half hole no", 0)
            isManualMode = pref.getBoolean("half is manual mode", true)
            referencePitchAuto =
                pref.getInt("half reference pitch auto", 440)
            stimmung = Stimmung.getStimmung(v = pref.getInt("half stimmung", 0))
            posGaugeY = pref.getFloat("half position gauge", 0f)
            volume = pref.getInt("half dot volume", 30)
        }
    }
    /**
     * Each of the three setPreference overloads is picked by its parameter type. This one and the
     * mode overload also update their field, while the Float overload only writes to storage.
     */
    private fun setPreference(holeNo: Int) {
        selectedHoleNo = holeNo
        val pref =
            activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
        val editor = pref?.edit()
        if (editor != null) {
            editor.putInt("half hole no", selectedHoleNo)
            editor.commit()
        }
    }
    private fun setPreference(isManualMode: Boolean) {
        this.isManualMode = isManualMode
        val pref =
            activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
        val editor = pref?.edit()
        if (editor != null) {
            editor.putBoolean("half is manual mode", isManualMode)
            editor.commit()
        }
    }
    private fun setPreference(posGaugeY: Float) {
        val pref =
            activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
        val editor = pref?.edit()
        if (editor != null) {
            editor.putFloat("half position gauge", posGaugeY)
            editor.commit()
        }
    }

    /* TouchPad UI Manual Set ***************************************************/
    override fun onTouch(v: View?, e: MotionEvent?): Boolean {
        // Acts only in manual mode. It returns true in every case, so the pad consumes all its
        // events and the later MOVE and UP events keep arriving here.
        if (v?.id == R.id.half_touch_pad && isManualMode) {
            val width = vwTouchPad.width.toFloat()
            val height = vwTouchPad.height.toFloat()
            val x = e?.x
            val y = e?.y
            if (x != null && y != null) {
                // A touch whose x lies outside the pad is dropped; y is checked later, and only
                // for MOVE events.
                if (x in 0f..width) eventTouchPad(e, width, height, x, y)
            }
        }
        return true
    }
    private fun eventTouchPad(e: MotionEvent?, width: Float, height: Float, x: Float, y: Float) {
        // Horizontal band of the pad that drives the dot; the rest drags the gauge
        val rangeDotArea = (0.359375f * width)..(width * 0.640625f)
        val rangePadY = 0f..height
        when (e?.action) {
            MotionEvent.ACTION_DOWN -> {
                if (x in rangeDotArea) {
                    inDotArea = true
                    inGaugeArea = false
                    // The tone and the dot both start from the same y, so the pitch heard and the
                    // dot position agree.
                    startToneGenerator(y)
                    moveDot(y)
                    dotApprearing(rate = 1f)
                }
                else {
                    inDotArea = false
                    inGaugeArea = true
                    // Starting a gauge drag only records y; the gauge moves on the following MOVE
                    // events.
                    touchGaugeY = y
                }
            }
            MotionEvent.ACTION_UP -> {
                // UP and CANCEL behave the same: the tone stops and the dot fades out only when a
                // dot gesture was active.
                if (inDotArea) {
                    stopToneGenerator()
                    dotApprearing(rate = 0f)
                }
                inDotArea = false
                inGaugeArea = false
            }
            MotionEvent.ACTION_CANCEL -> {
                if (inDotArea) {
                    stopToneGenerator()
                    dotApprearing(rate = 0f)
                }
                inDotArea = false
                inGaugeArea = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (inDotArea || inGaugeArea) {
                    if (inDotArea) {
                        // Leaving the band sideways turns the gesture into a gauge drag. Resetting
                        // touchGaugeY to the current y keeps the gauge from jumping by the
                        // distance already travelled.
                        if (x in rangeDotArea) {
                            if (y in rangePadY) {
                                changeToneGenerator(y)
                                moveDot(y)
                            }
                            else {
                                // Leaving the pad vertically ends the gesture entirely; neither
                                // flag is set again until the next DOWN.
                                dotApprearing(rate = 0f)
                                inDotArea = false
                                inGaugeArea = false
                                stopToneGenerator()
                            }
                        }
                        else {
                            dotApprearing(rate = 0f)
                            inDotArea = false
                            inGaugeArea = true
                            touchGaugeY = y
                            stopToneGenerator()
                        }
                    }
                    // Once a drag has switched to the gauge, it stays a gauge drag until the
                    // finger lifts, because this branch never sets inDotArea while inGaugeArea is
                    // true.
                    if (inGaugeArea) moveGauge(y)
                    else if (y in rangePadY) inDotArea = true
                }
            }
        }
    }
    private fun moveDot(y: Float) {
        // Clamped to between minus one and plus four gauge steps. For example, with a gauge 500 px
        // tall the range is -100 to 400 px, so y = 50 with dotGap 117 gives -67, which is kept.
        var nextDotY = y - dotGap
        if (nextDotY <= -clGauge.height / 5f *1.0f) nextDotY = clGauge.height / 5f *-1.0f
        if (nextDotY >=  clGauge.height / 5f * 4.0f) nextDotY = clGauge.height / 5f * 4.0f
        // Each call starts a new 500 ms animation from the last requested position, not from the
        // dot's current translation.
        val dotAnime = ValueAnimator.ofFloat(posDotY, nextDotY).apply {
            duration = 500L
            start()
        }
        dotAnime.addUpdateListener {
            ivDot.translationY = it.animatedValue as Float
        }
        posDotY = nextDotY
    }
    private fun moveGauge(y: Float) {
        // Moves by the difference from the previous event and clamps to half a gauge step each
        // way. For example, with a gauge 500 px tall the offset stays within ±50 px.
        val diff = y - touchGaugeY
        posGaugeY += diff
        val gaugeY_Max = clGauge.height / 5f * +0.5f
        val gaugeY_Min = clGauge.height / 5f * -0.5f
        if (posGaugeY <= gaugeY_Min) posGaugeY = gaugeY_Min
        if (posGaugeY >= gaugeY_Max) posGaugeY = gaugeY_Max
        clGauge.translationY = posGaugeY
        touchGaugeY = y
    }
    private fun startToneGenerator(y: Float) {
        val movePos = y - dotGap
        // Moving one fifth of heightBase down lowers the pitch by one semitone. With heightBase
        // 1000, dotGap 100 and y = 300, movePos is 200, so the note sent is targetMidiNo - 1.
        toneGeneratorFrequencyOn(midiNumber = targetMidiNo + movePos / (heightBase / 5f) * -1.0f)
    }
    private fun changeToneGenerator(y: Float) {
        val movePos = y - dotGap
        toneGeneratorFrequencyChange(midiNumber = targetMidiNo + movePos / (heightBase / 5f) * -1.0f)
    }
    private fun stopToneGenerator() {
        toneGeneratorOff()
    }
    private fun toneGeneratorFrequencyOn(midiNumber: Float) {
        // The MIDI number is fractional, so positions between steps send pitches between
        // semitones.
        PdBase.sendFloat("tone_generator_frequency_on", midiNumber)
    }
    private fun toneGeneratorOff() {
        PdBase.sendBang("tone_generator_off")
    }
    private fun toneGeneratorFrequencyChange(midiNumber: Float) {
        PdBase.sendFloat("tone_generator_frequency_change", midiNumber)
    }
    private fun setStimmungLabel(isManualMode: Boolean) {
        when (isManualMode) {
            true -> tvStimmung.text = stimmung.displayLabel(resources = resources)
            // Auto mode appends the reference pitch, for example "/A442" when it is 442 Hz.
            false -> tvStimmung.text = stimmung.displayLabel(resources = resources) + "/A" + referencePitchAuto.toString()
        }
    }
    private fun setNoteNameManual(harmonica: Harmonica, holeNo: Int, isAnimated: Boolean) {
        // Holes 6 to 9 take their draw note and the others their blow note, the same split
        // setChanelMark uses for its marks.
        targetMidiNo = when{ holeNo >= 6 -> harmonica.midiNoDraw[holeNo]; else -> harmonica.midiNoBlow[holeNo] }
        val alphas = HarmonicaHalfValved.alphaDrawingLabels(holeNo = holeNo)
        for (j in tvNote.indices) tvNote[j]?.alpha = 0f
        // Labels descend by semitones from the target; for example, target 62 fills the four
        // labels with notes 62, 61, 60 and 59.
        for (j in tvNote.indices) tvNote[j]?.text = Note.getNote(midiNo = targetMidiNo - j).label()
        // The gauge is hidden before its image changes, so the new image only appears as it fades
        // in.
        ivGauge.alpha = 0f
        ivGauge.setImageResource(HarmonicaHalfValved.bendingGaugeImage(stimmung = stimmung, holeNo = holeNo))
        when (isAnimated) {
            true -> {
                for (j in tvNote.indices) {
                    val nextAlpha = alphas[j]
                    val noteAlphaAnime =
                        ValueAnimator.ofFloat(0f, nextAlpha).apply {
                            duration = 300L
                            start()
                        }
                    noteAlphaAnime.addUpdateListener {
                        tvNote[j]?.alpha = it.animatedValue as Float
                    }
                }
                val gaugeAlphaAnime = ValueAnimator.ofFloat(0f, 1f).apply { duration = 300L; start(); }
                gaugeAlphaAnime.addUpdateListener {
                    ivGauge.alpha = it.animatedValue as Float
                }
            }
            false -> {
                for (j in tvNote.indices) tvNote[j]?.alpha = alphas[j]
                ivGauge.alpha = 1f
            }
        }
    }
    private fun dismissNoteNameManual(holeNo: Int, isAnimated: Boolean) {
        // Fades each label from the alpha alphaDrawingLabels gives for this hole, which is assumed
        // to be what setNoteNameManual last showed.
        val alphas = HarmonicaHalfValved.alphaDrawingLabels(holeNo = holeNo)
        when (isAnimated) {
            true -> {
                for (j in tvNote.indices) {
                    val beforeAlpha = alphas[j]
                    val noteAlphaAnime = ValueAnimator.ofFloat(beforeAlpha, 0f).apply { duration = 200L; start(); }
                    noteAlphaAnime.addUpdateListener {
                        tvNote[j]?.alpha = it.animatedValue as Float
                    }
                }
                val gaugeAlphaAnime = ValueAnimator.ofFloat(1f, 0f).apply { duration = 200L; start(); }
                gaugeAlphaAnime.addUpdateListener {
                    ivGauge.alpha = it.animatedValue as Float
                }
            }
            false -> {
                for (j in tvNote.indices) tvNote[j]?.alpha = 0f
            }
        }

    }
    /**
     * Auto-mode counterpart of setNoteNameManual, taking its hole from the channel. It returns
     * early when the channel is equal to the one already shown.
     */
    private fun setNoteNameAuto(harmonica: Harmonica, beforeChannel: Channel?, afterChannel: Channel) {
        if (beforeChannel == afterChannel) return
        // This local shadows the field of the same name, so auto detection never changes the
        // manual-mode target.
        val targetMidiNo = when (afterChannel.holeNo >= 6) {
            true -> harmonica.midiNoDraw[afterChannel.holeNo]
            false -> harmonica.midiNoBlow[afterChannel.holeNo]
        }
        val alphasAfter = HarmonicaHalfValved.alphaDrawingLabels(holeNo = afterChannel.holeNo)
        // With nothing shown yet, the new labels and gauge simply fade in; otherwise the old ones
        // fade out over 200 ms and the new ones fade in over 300 ms afterwards.
        when (beforeChannel == null) {
            true -> {
                for (j in tvNote.indices) tvNote[j]?.text = Note.getNote(midiNo = targetMidiNo - j).label()
                for (j in tvNote.indices) {
                    val nextAlpha = alphasAfter[j]
                    val noteAlphaAutoAnime =
                        ValueAnimator.ofFloat(0f, nextAlpha).apply {
                            duration = 300L
                            start()
                        }
                    noteAlphaAutoAnime.addUpdateListener {
                        tvNote[j]?.alpha = it.animatedValue as Float
                    }
                }
                ivGauge.setImageResource(HarmonicaHalfValved.bendingGaugeImage(stimmung = stimmung, holeNo = afterChannel.holeNo))
                val gaugeAlphaAnime = ValueAnimator.ofFloat(0f, 1f).apply { duration = 300L; start() }
                gaugeAlphaAnime.addUpdateListener {
                    ivGauge.alpha = it.animatedValue as Float
                }
            }
            false -> {
                // beforeChannel is non-null in this branch because of the when condition above.
                val alphasBefore = HarmonicaHalfValved.alphaDrawingLabels(holeNo = beforeChannel!!.holeNo)
                for (j in tvNote.indices) {
                    val beforeAlpha = alphasBefore[j]
                    // This animator is not started yet; start is called only after the end
                    // listener is attached.
                    val noteAlphaAutoAnime = ValueAnimator.ofFloat(beforeAlpha, 0f).apply { duration = 200L; }
                    noteAlphaAutoAnime.addUpdateListener {
                        tvNote[j]?.alpha = it.animatedValue as Float
                    }
                    // Once the old label has faded out, show the new note name
                    noteAlphaAutoAnime.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}
                        override fun onAnimationEnd(animation: Animator) {
                            tvNote[j]?.text = Note.getNote(midiNo = targetMidiNo - j).label()
                            ValueAnimator.ofFloat(0f, alphasAfter[j]).apply { duration = 300L; start() }
                            .addUpdateListener {
                                tvNote[j]?.alpha = it.animatedValue as Float
                            }
                        }
                        override fun onAnimationCancel(animation: Animator) {}
                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    noteAlphaAutoAnime.start()
                }
                // Like the labels, the gauge image is swapped only after the fade-out ends, so the
                // old gauge never shows the new channel's image.
                val gaugeAlphaAnime = ValueAnimator.ofFloat(1f, 0f).apply { duration = 200L }
                gaugeAlphaAnime.addUpdateListener {
                    ivGauge.alpha = it.animatedValue as Float
                }
                // Once the old gauge has faded out, show the gauge of the new channel
                gaugeAlphaAnime.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        ivGauge.setImageResource(HarmonicaHalfValved.bendingGaugeImage(stimmung = stimmung, holeNo = afterChannel.holeNo))
                        ValueAnimator.ofFloat(0f, 1f).apply { duration = 300L; start() }
                        .addUpdateListener {
                            ivGauge.alpha = it.animatedValue as Float
                        }
                    }
                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                gaugeAlphaAnime.start()
            }
        }
    }
    /**
     * The animated fade needs both a previous channel and isAnimated; in any other case labels and
     * gauge drop to alpha 0 at once.
     */
    private fun dismissNoteNameAuto(beforeChannel: Channel?, isAnimated: Boolean) {
        when (beforeChannel != null && isAnimated) {
            true -> {
                val alphas = HarmonicaHalfValved.alphaDrawingLabels(holeNo = beforeChannel!!.holeNo)
                for (j in tvNote.indices) {
                    val beforeAlpha = alphas[j]
                    val noteAlphaOutAutoAnime =
                        ValueAnimator.ofFloat(beforeAlpha, 0f).apply {
                            duration = 200L
                            start()
                        }
                    noteAlphaOutAutoAnime.addUpdateListener {
                        tvNote[j]?.alpha = it.animatedValue as Float
                    }
                }
                val gaugeAlphaOutAutoAnime = ValueAnimator.ofFloat(1f, 0f).apply { duration = 200L; start(); }
                gaugeAlphaOutAutoAnime.addUpdateListener {
                    ivGauge.alpha = it.animatedValue as Float
                }
            }
            false -> {
                for (j in tvNote.indices) tvNote[j]?.alpha = 0f
                ivGauge.alpha = 0f
            }
        }
    }
    /**
     * A hole number of -1 means no hole: before -1 only shows the new mark, and after -1 only
     * removes the old one. Holes 6 to 9 use the draw row and the others the blow row.
     */
    private fun setChanelMark(beforeHoleNo: Int, afterHoleNo: Int, isAnimated: Boolean) {
        when (isAnimated) {
            true -> {
                for (j in 0..9) {
                    // If before and after are the same hole, this branch wins and the mark fades
                    // out; setHoleNumber avoids that by ignoring a click on the selected hole.
                    if (j == beforeHoleNo) {
                        ValueAnimator.ofFloat(1f, 0f).apply { duration = 300L; start(); }
                        .addUpdateListener {
                            if (j > 5) ivHoleDraw[j]?.alpha = it.animatedValue as Float
                            else ivHoleBlow[j]?.alpha = it.animatedValue as Float
                        }
                    }
                    else if (j == afterHoleNo) {
                        ValueAnimator.ofFloat(0f, 1f).apply { duration = 300L; start(); }
                        .addUpdateListener {
                            if (j > 5) ivHoleDraw[j]?.alpha = it.animatedValue as Float
                            else ivHoleBlow[j]?.alpha = it.animatedValue as Float
                        }
                    }
                    else {
                        // Every other hole has both marks cleared at once, so only one mark can
                        // stay visible.
                        ivHoleDraw[j]?.alpha = 0f
                        ivHoleBlow[j]?.alpha = 0f
                    }
                }
            }
            false -> {
                for (j in 0..9) {
                    if (j == afterHoleNo) {
                        when (j > 5) {
                            true -> {
                                ivHoleDraw[j]?.alpha = 1f
                                ivHoleBlow[j]?.alpha = 0f
                            }
                            false -> {
                                ivHoleDraw[j]?.alpha = 0f
                                ivHoleBlow[j]?.alpha = 1f
                            }
                        }
                    }
                    else {
                        ivHoleDraw[j]?.alpha = 0f
                        ivHoleBlow[j]?.alpha = 0f
                    }
                }
            }
        }
    }
    /**
     * Auto-mode counterpart of setChanelMark. It returns early when the channel is unchanged, and
     * otherwise cross-fades from the old channel's mark to the new one.
     */
    private fun setChannelMarkAuto(beforeChannel: Channel?, afterChannel: Channel) {
        if (beforeChannel == afterChannel) return
        when (beforeChannel != null) {
            true -> {
                for (j in 0..9) {
                    // The hole is matched by number, and the channel's breath picks the row; a
                    // breath that is neither BLOW nor DRAW changes neither row.
                    if (j == beforeChannel!!.holeNo) {
                        ValueAnimator.ofFloat(1f, 0f).apply { duration = 300L; start() }
                        .addUpdateListener {
                            if (beforeChannel.breath == Breath.DRAW) ivHoleDraw[j]?.alpha = it.animatedValue as Float
                            else if (beforeChannel.breath == Breath.BLOW) ivHoleBlow[j]?.alpha = it.animatedValue as Float
                        }
                    }
                    else if (j == afterChannel.holeNo) {
                        ValueAnimator.ofFloat(0f, 1f).apply { duration = 300L; start() }
                        .addUpdateListener {
                            if (afterChannel.breath == Breath.DRAW) ivHoleDraw[j]?.alpha = it.animatedValue as Float
                            else if (afterChannel.breath == Breath.BLOW) ivHoleBlow[j]?.alpha = it.animatedValue as Float
                        }
                    }
                    else {
                        ivHoleDraw[j]?.alpha = 0f
                        ivHoleBlow[j]?.alpha = 0f
                    }
                }
            }
            false -> {
                for (j in 0..9) {
                    if (j == afterChannel.holeNo) {
                        ValueAnimator.ofFloat(0f, 1f).apply { duration = 300L; start(); }
                        .addUpdateListener {
                            if (afterChannel.breath == Breath.DRAW) ivHoleDraw[j]?.alpha = it.animatedValue as Float
                            else if (afterChannel.breath == Breath.BLOW) ivHoleBlow[j]?.alpha = it.animatedValue as Float
                        }
                    }
                    else {
                        ivHoleDraw[j]?.alpha = 0f
                        ivHoleBlow[j]?.alpha = 0f
                    }
                }
            }
        }
    }
    /**
     * Fades out the mark of the last shown channel. Without a channel or animation, every mark is
     * cleared at once.
     */
    private fun dismissChannelMarkAuto(beforeChannel: Channel?, isAnimated: Boolean) {
        when (beforeChannel != null && isAnimated) {
            true -> {
                for (j in 0..9) {
                    // Compares the shown channel with a channel built for each hole and breath to
                    // find which single mark to fade.
                    if (beforeChannel == Channel(holeNo = j, breath = Breath.BLOW)) {
                        ValueAnimator.ofFloat(1f, 0f).apply { duration = 300L; start(); }
                        .addUpdateListener {
                            ivHoleBlow[j]?.alpha = it.animatedValue as Float
                        }
                    }
                    else if (beforeChannel == Channel(holeNo = j, breath = Breath.DRAW)) {
                        ValueAnimator.ofFloat(1f, 0f).apply { duration = 300L; start(); }
                        .addUpdateListener {
                            ivHoleDraw[j]?.alpha = it.animatedValue as Float
                        }
                    }
                    else {
                        ivHoleBlow[j]?.alpha = 0f
                        ivHoleDraw[j]?.alpha = 0f
                    }
                }
            }
            false -> {
                for (j in 0..9) {
                    ivHoleBlow[j]?.alpha = 0f
                    ivHoleDraw[j]?.alpha = 0f
                }
            }
        }
    }
    private fun setHoleButtons(isEnable: Boolean, isAnimated: Boolean) {
        // The enabled state changes immediately, before the fade, so disabled buttons stop
        // reacting to taps while they are still visible.
        for (b in btHole) b?.isEnabled = isEnable
        when (isAnimated) {
            true -> {
                when (isEnable) {
                    true -> {
                        for (b in btHole) {
                            val wakeAnime = ValueAnimator.ofFloat(0.0f, 0.5f).apply { duration = 300L; start() }
                            wakeAnime.addUpdateListener {
                                b?.alpha = it.animatedValue as Float
                            }
                        }
                    }
                    false -> {
                        for (b in btHole) {
                            val hibernateAnime = ValueAnimator.ofFloat(0.5f, 0.0f).apply { duration = 300L; start() }
                            hibernateAnime.addUpdateListener {
                                b?.alpha = it.animatedValue as Float
                            }
                        }
                    }
                }
            }
            false -> {
                when (isEnable) {
                    true -> for (b in btHole) b?.alpha = 0.5f
                    false -> for (b in btHole) b?.alpha = 0f
                }
            }
        }
    }

    /* Initialize UI ************************************************************/
    private fun screenItemStettings() {
        // On resume this runs before the spinner listener is attached. When the spinner listener
        // calls it, it redraws the whole screen for the new harmonica.
        spHarmonicaName.setSelection(selectedHarmonicaIndex)
        ivDot.alpha = 0f
        setStimmungLabel(isManualMode = isManualMode)
        setHoleButtons(isEnable = isManualMode, isAnimated = false)
        // If this changes the switch state, switchCheckedChangeListner also runs and repeats the
        // mode animations and saves the same mode.
        swMode.isChecked = isManualMode
        when (isManualMode) {
            true -> {
                setNoteNameManual(harmonica = harmonicas[selectedHarmonicaIndex], holeNo = selectedHoleNo, isAnimated = false)
                setChanelMark(beforeHoleNo = -1, afterHoleNo = selectedHoleNo, isAnimated = false)
            }
            false -> {
                // Auto mode shows the gauge unshifted; the zero offset is saved at the next
                // onStop.
                posGaugeY = 0f
                dismissNoteNameManual(holeNo = selectedHoleNo, isAnimated = false)
                setChanelMark(beforeHoleNo = -1, afterHoleNo = -1, isAnimated = false)
            }
        }
        clGauge.translationY = posGaugeY
        // One gauge step times 1.17; for example, a gauge 500 px tall gives a dotGap of 117 px.
        dotGap = clGauge.height/ 5f*1.17f
    }

    /* Reference Pitch and Pitch ************************************************/
    private fun calcReferencePitchOffset(referencePitch: Int): Float {
        return when(referencePitch) {
            440 -> 0f
            else -> log2((440.0 / referencePitch).pow(12.0)).toFloat()
        }
    }
    /**
     * Sends metronome_start or metronome_stop to Pd and records the state under "metronome is
     * playing", for other screens that read it.
     */
    private fun sendPdMetronomeStart(isPlay: Boolean) {
        when (isPlay) {
            true -> PdBase.sendBang("metronome_start")
            false -> PdBase.sendBang("metronome_stop")
        }
        val pref =
            activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
        val editor = pref?.edit()
        if (editor != null) {
            editor.putBoolean("metronome is playing", isPlay)
            editor.commit()
        }
    }
    /**
     * Called on the UI thread from PdListenerAdapter for each beat bang; each call starts a new
     * fade from full brightness.
     */
    internal fun flashMetronomeBeat() {
        val animationBeatFlasher = ValueAnimator.ofFloat(1f, 0f).apply { duration = 280L; start() }
        animationBeatFlasher.addUpdateListener {
            ivMetoronomeLedBeat.alpha = it.animatedValue as Float
        }
    }
    internal fun flashMetronomeAccent() {
        val animationAccentFlasher = ValueAnimator.ofFloat(1f, 0f).apply { duration = 280L; start() }
        animationAccentFlasher.addUpdateListener {
            ivMetoronomeLedAccent.alpha = it.animatedValue as Float
        }
    }

    /* Pd Listener **************************************************************/
    private fun addPdListener() {
        // Fresh adapters are made on every resume, and the old ones were already removed in
        // onPause.
        listenerPitch = PdListenerAdapter()
        listenerAmplitude = PdListenerAdapter()
        listenerMetronomeBeat = PdListenerAdapter()
        listenerMetronomeAccent = PdListenerAdapter()
        // The dispatcher comes from the host activity. If the host returns null, nothing is
        // registered and no Pd input arrives.
        val dispatcher = halfFragmentListener?.passPdUiDispatcherToHalfFragment()
        dispatcher?.addListener("out_pitchs_bending", listenerPitch)
        dispatcher?.addListener("out_amps_bending", listenerAmplitude)
        dispatcher?.addListener("metronome_led_beat", listenerMetronomeBeat)
        dispatcher?.addListener("metronome_led_accent", listenerMetronomeAccent)
    }
    private fun removePdListener() {
        // Removal uses the same receiver names and the same adapter references that addPdListener
        // registered.
        val dispatcher = halfFragmentListener?.passPdUiDispatcherToHalfFragment()
        dispatcher?.removeListener("out_pitchs_bending", listenerPitch)
        dispatcher?.removeListener("out_amps_bending", listenerAmplitude)
        dispatcher?.removeListener("metronome_led_beat", listenerMetronomeBeat)
        dispatcher?.removeListener("metronome_led_accent", listenerMetronomeAccent)
    }
    /**
     * Maps the smoothed level to dot alpha: 60 gives 0, 80 gives 0.5, and 100 or more gives 1.
     */
    internal fun amplitudeFunction(src: Float) {
        amplitude = movingAverageAmp.average(src)
        dotApprearing(rate = (amplitude - 60f)/40f)
    }
    /**
     * Clamps rate to the range 0 to 1, for example -0.5 becomes 0 and 1.3 becomes 1, then fades
     * from the previous target alpha.
     */
    private fun dotApprearing(rate: Float) {
        val dest1 = if (rate  <= 0f) 0f else rate
        val dest2 = if (dest1 >= 1f) 1f else dest1
        ValueAnimator.ofFloat(beforeAlphaDot, dest2).apply { duration = 500L; start() }
            .addUpdateListener {
                ivDot.alpha = it.animatedValue as Float
            }
        beforeAlphaDot = dest2
    }
    /**
     * Called on the UI thread for every pitch message; srcFloat is treated as a MIDI-scale pitch.
     */
    internal fun pitchFunction(srcFloat: Float, targetPitchMidi: Float) {
        // Both filters are fed on every sample in either mode, so their windows stay filled across
        // mode switches.
        val pitchMedium = movingMedianPitch.median(newValue = srcFloat)
        val pitchAverage = movingAveragePitch.average(newValue = pitchMedium)
        when (isManualMode) {
            true -> {
                // Manual mode compares against targetMidiNo without the reference offset.
                dotMoving(srcMidi = pitchAverage, targetMidi = targetPitchMidi)
            }
            false -> {
                // Detection runs only while the smoothed amplitude is above 60; quieter input
                // clears the displayed channel.
                if (amplitude > 60f) {
                    val harmonica = harmonicas[selectedHarmonicaIndex]
                    val srcMidi = pitchAverage + refPitchOffsetAuto
                    // A null result means the pitch matches no bending channel, so the display is
                    // cleared.
                    val estChannel = harmonica.bendingTarget(pitch = srcMidi)
                    when (estChannel != null) {
                        true -> {
                            // The hole estimate is passed through movingSerialHoleNo before use,
                            // and the displayed channel is rebuilt from that stabilised hole, not
                            // taken from estChannel directly.
                            val estHoleNo = movingSerialHoleNo.serial(newValue = estChannel!!.holeNo)
                            val afterChannel = harmonica.bendingChannel(holeNo = estHoleNo)
                            // Labels and marks are redrawn only when the hole changes; otherwise
                            // only the dot moves.
                            if (oldTargetChannel == null || oldTargetChannel!!.holeNo != estHoleNo) {
                                setNoteNameAuto(harmonica = harmonica, beforeChannel = oldTargetChannel, afterChannel = afterChannel)
                                setChannelMarkAuto(beforeChannel = oldTargetChannel, afterChannel = afterChannel)
                            }
                            oldTargetChannel = afterChannel
                            // The dot offset is measured from the unbent blow or draw note of the
                            // detected hole.
                            when (afterChannel.breath) {
                                Breath.BLOW -> dotMoving(srcMidi = srcMidi, targetMidi = harmonica.midiNoBlow[afterChannel.holeNo].toFloat())
                                Breath.DRAW -> dotMoving(srcMidi = srcMidi, targetMidi = harmonica.midiNoDraw[afterChannel.holeNo].toFloat())
                                else -> Unit
                            }
                        }
                        false -> {
                            dismissNoteNameAuto(beforeChannel = oldTargetChannel, isAnimated = true)
                            dismissChannelMarkAuto(beforeChannel = oldTargetChannel, isAnimated = true)
                            oldTargetChannel = null
                        }
                    }
                }
                else {
                    dismissNoteNameAuto(beforeChannel = oldTargetChannel, isAnimated = true)
                    dismissChannelMarkAuto(beforeChannel = oldTargetChannel, isAnimated = true)
                    oldTargetChannel = null
                }
            }
        }
    }
    /**
     * Converts the semitone gap between target and pitch into a dot offset clamped to between -1
     * and 4. For example, pitch 60.5 against target 62 gives 1.5, which moves the dot 0.3 of
     * heightBase down.
     */
    private fun dotMoving(srcMidi: Float, targetMidi: Float) {
        var dest = targetMidi - srcMidi
        if (dest <= -1.0f) dest = -1.0f
        if (dest >= 4.0f) dest = 4.0f
        val beforeY = yRate
        yRate = dest
        ValueAnimator.ofFloat(beforeY, dest).apply { duration = 500L; start(); }
        .addUpdateListener {
            // Scales by heightBase, not by the gauge height that moveDot uses, so the two dot
            // paths share units only when those heights match.
            ivDot.translationY = heightBase/5f * (it.animatedValue as Float)
        }
    }
    private fun toneGeneratorVolume(volume: Int) {
        // Sends the volume scaled to 0 to 1; the default 30 becomes 0.3.
        PdBase.sendFloat("tone_generator_volume", volume / 100f)
    }

    /* UI ListenersInternal Classes *********************************************/
    private inner class spinnerItemSelectedListener : AdapterView.OnItemSelectedListener {
        /**
         * Attached in onResume, so only selections made after the screen has been restored change
         * the stored key.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            when(parent?.id) {
                R.id.half_harmonica_name -> {
                    selectedHarmonicaIndex = position
                    // Persists the key id, then redraws labels, marks and buttons for the new
                    // harmonica.
                    setHarmonica(keyId = harmonicas[selectedHarmonicaIndex].keyId)
                    screenItemStettings()
                }
            }
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
    private inner class buttonClickListner : View.OnClickListener {
        /**
         * Hole buttons select a hole; the settings and metronome buttons open their activities
         * with this tab recorded as the caller.
         */
        override fun onClick(view: View?) {
            when(view?.id) {
                R.id.half_button_channel_0 -> setHoleNumber(holeNo = 0)
                R.id.half_button_channel_1 -> setHoleNumber(holeNo = 1)
                R.id.half_button_channel_2 -> setHoleNumber(holeNo = 2)
                R.id.half_button_channel_3 -> setHoleNumber(holeNo = 3)
                R.id.half_button_channel_4 -> setHoleNumber(holeNo = 4)
                R.id.half_button_channel_5 -> setHoleNumber(holeNo = 5)
                R.id.half_button_channel_6 -> setHoleNumber(holeNo = 6)
                R.id.half_button_channel_7 -> setHoleNumber(holeNo = 7)
                R.id.half_button_channel_8 -> setHoleNumber(holeNo = 8)
                R.id.half_button_channel_9 -> setHoleNumber(holeNo = 9)
                R.id.half_button_settings -> {
                    // The settings screen opened depends on the current mode.
                    if (isManualMode) {
                        Intent(activity?.applicationContext, ActivitySettingsBendingManual::class.java).apply {
                            putExtra("ActivityCallFrom", TabPage.HALF_VALVED_BENDING_TRAINER)
                        }
                        .also {
                            startActivity(it)
                        }
                    }
                    else {
                        Intent(activity?.applicationContext, ActivitySettingsBendingAuto::class.java).apply {
                            putExtra("ActivityCallFrom", TabPage.HALF_VALVED_BENDING_TRAINER)
                        }
                        .also {
                            startActivity(it)
                        }
                    }
                }
                R.id.half_button_metronome -> {
                    Intent(activity?.applicationContext, ActivityMetronome::class.java).apply {
                        putExtra("ActivityCallFrom", TabPage.HALF_VALVED_BENDING_TRAINER)
                    }
                    .also {
                        startActivity(it)
                    }
                }
            }
        }
        /**
         * A click on the hole already selected is ignored. selectedHoleNo is updated last, inside
         * setPreference, so setChanelMark still receives the old hole as beforeHoleNo.
         */
        private fun setHoleNumber(holeNo: Int) {
            if (holeNo != selectedHoleNo) {
                setNoteNameManual(harmonica = harmonicas[selectedHarmonicaIndex], holeNo = holeNo, isAnimated = true)
                setChanelMark(beforeHoleNo = selectedHoleNo, afterHoleNo = holeNo, isAnimated = true)
                setPreference(holeNo = holeNo)
            }
        }
    }
    /**
     * Checked means manual mode. Both directions animate labels, marks and buttons, and then
     * persist the new mode.
     */
    internal inner class switchCheckedChangeListner : CompoundButton.OnCheckedChangeListener {
        val fragment = this@HalfFragment
        override fun onCheckedChanged(btn: CompoundButton?, isChecked: Boolean) {
            when (btn?.id) {
                R.id.half_switch_mode -> {
                    when (isChecked) {
                        true -> {
                            setNoteNameManual(harmonica = harmonicas[selectedHarmonicaIndex], holeNo = selectedHoleNo, isAnimated = true)
                            setChanelMark(beforeHoleNo = -1, afterHoleNo = selectedHoleNo, isAnimated = true)
                        }
                        false -> {
                            dismissNoteNameManual(holeNo = selectedHoleNo, isAnimated = true)
                            setChanelMark(beforeHoleNo = selectedHoleNo, afterHoleNo = -1, isAnimated = true)
                            // Slides the gauge from its current offset back to 0 over 260 ms while
                            // posGaugeY is reset at once.
                            val animationSlider = ValueAnimator.ofFloat(posGaugeY, 0f).apply { duration = 260L; start(); }
                            animationSlider.addUpdateListener {
                                clGauge.translationY = it.animatedValue as Float
                            }
                            posGaugeY = 0f
                        }
                    }
                    // These run for both directions: the stimmung label gains or loses the
                    // reference pitch, and the hole buttons are enabled or disabled.
                    setStimmungLabel(isManualMode = isChecked)
                    setHoleButtons(isEnable = isChecked, isAnimated = true)
                    setPreference(isManualMode = isChecked)
                }
            }
        }
    }
    /**
     * Receives Pd messages for the four receiver names registered in addPdListener and forwards
     * them to the UI thread.
     */
    inner class PdListenerAdapter : PdListener.Adapter() {
        /**
         * Floats from sources other than the pitch and amplitude receivers are ignored.
         */
        override fun receiveFloat(source: String?, x: Float) {
            // Pd input is ignored while the user is touching the dot area
            if (inDotArea) return
            // Pd calls back off the UI thread, so every view update is posted with runOnUiThread.
            // These listeners are removed in onPause, while activity is still set.
            when(source) {
                "out_pitchs_bending" -> (activity)!!.runOnUiThread { pitchFunction(x, targetMidiNo.toFloat()) }
                "out_amps_bending" -> (activity)!!.runOnUiThread { amplitudeFunction(x) }
            }
        }
        /**
         * Metronome bangs are not gated by inDotArea, so the LEDs keep flashing while the pad is
         * touched.
         */
        override fun receiveBang(source: String?) {
            when(source) {
                "metronome_led_beat" -> (activity)!!.runOnUiThread { flashMetronomeBeat() }
                "metronome_led_accent" -> (activity)!!.runOnUiThread { flashMetronomeAccent() }
            }
        }
    }

}
