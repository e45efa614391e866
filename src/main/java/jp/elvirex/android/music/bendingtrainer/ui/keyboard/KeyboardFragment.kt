/*
 * Turns touches on a harmonica keyboard pad into notes played by a Pure Data patch, and shows the
 * pitch the user plays as indicator images over the keyboard. A touch point is rotated and handed
 * to the selected Harmonica, which returns a frequency; that frequency is sent through PdBase as a
 * note-on, a change or a note-off. Pitch and amplitude floats come back from the patch through
 * PdListenerAdapter. They are smoothed with moving median and average filters and then move and
 * fade the two indicators. Key, temperament, reference pitch and volume are saved in
 * SharedPreferences and restored in onResume before screenItemSettings applies them to the views.
 * The spinner listener ignores selections until the fragment is resumed.
 */
package jp.elvirex.android.music.bendingtrainer.ui.keyboard

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import androidx.fragment.app.Fragment
import jp.elvirex.android.music.bendingtrainer.R
import jp.elvirex.android.music.bendingtrainer.db.DaoHarmonicaDb
import jp.elvirex.android.music.bendingtrainer.db.DatabaseOpenHelper
import jp.elvirex.android.music.bendingtrainer.enum_.Stimmung
import jp.elvirex.android.music.bendingtrainer.model.Channel
import jp.elvirex.android.music.bendingtrainer.model.CustomSpinnerHolder
import jp.elvirex.android.music.bendingtrainer.model.Harmonica
import jp.elvirex.android.music.bendingtrainer.model.MovingAverage
import jp.elvirex.android.music.bendingtrainer.model.MovingMedian
import jp.elvirex.android.music.bendingtrainer.model.MovingSerial
import jp.elvirex.android.music.bendingtrainer.model.ecf.ECFPoint
import jp.elvirex.android.music.bendingtrainer.ui.CustomSpinnerAdapter
import org.puredata.core.PdBase
import org.puredata.core.PdListener

/**
 * Registers itself as the touch listener of the pad, so onTouch receives every pad event.
 */
class KeyboardFragment : Fragment(), View.OnTouchListener {

    private lateinit var spKey: Spinner
    private lateinit var spStimmung: Spinner
    private lateinit var ivKeyboardBase: ImageView
    private lateinit var ivKeyboardNotes: ImageView
    private lateinit var ivTouchDot: ImageView
    private lateinit var ivPitchIndicator1: ImageView
    private lateinit var ivPitchIndicator2: ImageView
    private lateinit var spReferencePitch: Spinner
    private lateinit var sbVolume: SeekBar
    private lateinit var vwTouchPad: View

    /**
     * Index into harmonicas, set by getHarmonica or the key spinner; screenItemSettings turns it
     * into selectedHarmonica.
     */
    private var selectedHarmonicaIndex: Int = 0
    /**
     * Stays a default Harmonica until screenItemSettings replaces it, and touch handling uses
     * whatever object is here.
     */
    private var selectedHarmonica: Harmonica = Harmonica()
    private var stimmung: Stimmung = Stimmung.TEMPERAMENT_EQUAL
    /**
     * Hz of A, passed to getMidiNo for touches and to calcReferencePitchOffset for the indicator
     * offset.
     */
    private var referencePitch: Int = 440
    /**
     * Added to the smoothed incoming pitch in pitchFunction, and recomputed whenever
     * referencePitch changes.
     */
    private var refPitchOffset: Double = 0.0
    /**
     * Percent from 0 to 100, matching sbVolume.max; toneGeneratorVolume divides it by 100 before
     * sending.
     */
    private var volume: Int = 0
    private var harmonicas: MutableList<Harmonica> = mutableListOf()
    /**
     * The list order defines the spinner positions, and onItemSelected maps a position back by
     * index.
     */
    private val stimmungs = listOf(
        Stimmung.TEMPERAMENT_EQUAL,
        Stimmung.JUSTiNTONATION_MAJOR,
        Stimmung.MARINEBAND
    )
    /**
     * Spinner position i stands for referencePitchs[i]. A saved pitch not in this list makes
     * screenItemSettings select position 0.
     */
    private val referencePitchs = listOf(438, 439, 440, 441, 442, 443, 444, 445)
    /**
     * False while a finger is on the pad; PdListenerAdapter then hides the indicators instead of
     * moving them.
     */
    private var isOnPitchIndicator: Boolean = true
    /**
     * The width/height and sizeX/sizeY pairs hold the pad's width and height in swapped roles;
     * screenItemSettings refreshes them, and getIndicatorPosition receives baseViewWidth and
     * baseViewHeight.
     */
    private var baseViewWidth = 355f
    private var baseViewHeight = 458f
    private var baseViewSizeX = 458f
    private var baseViewSizeY = 355f
    /**
     * True after a note-on has been sent without a matching off, so keyboardFrequencyChange knows
     * whether to send a change or a fresh note-on.
     */
    private var touchFlag = false
    private var touchDotsize = 46f
    /**
     * Current dot alpha, kept so the next fade starts from where the last one left off.
     */
    private var alphaDot = 0f
    /**
     * Target alpha of the last indicator fade, used as the start of the next one.
     */
    private var beforeAlpha = 0f
    private var listenerPitch: PdListener? = null
    private var listenerAmplitude: PdListener? = null
    /**
     * Filled by the global layout listener with the base image's height and width swapped.
     */
    var widthKeyboard = 0f
    var heightKeyboard = 0f
    /**
     * Latest averaged amplitude; pitchFunction moves the indicator only while it is above 60.
     */
    var amplitude = 0f
    var keyboardFragmentListener: KeyboardFragmentListener? = null


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a host that does not implement KeyboardFragmentListener fails right away,
        // so later calls can rely on it.
        keyboardFragmentListener = context as? KeyboardFragmentListener
            ?: throw ClassCastException("$context must implement KeyboardFragmentListener")
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_keyboard, container, false)
        spKey = root.findViewById(R.id.keyboard_key)
        spStimmung = root.findViewById(R.id.keyboard_stimmung)
        vwTouchPad = root.findViewById(R.id.keyboard_touch_pad)
        ivKeyboardBase = root.findViewById(R.id.keyboard_base)
        // The listener is never removed, so it runs on every layout pass and keeps both values in
        // step with the image size.
        ivKeyboardBase.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                widthKeyboard = ivKeyboardBase.height.toFloat()
                heightKeyboard = ivKeyboardBase.width.toFloat()

            }
        })
        ivKeyboardNotes = root.findViewById(R.id.keyboard_notes)
        ivTouchDot = root.findViewById(R.id.keyboard_touch_dot)
        ivPitchIndicator1 = root.findViewById(R.id.keyboard_pitch_indicator1)
        ivPitchIndicator2 = root.findViewById(R.id.keyboard_pitch_indicator2)
        spReferencePitch = root.findViewById(R.id.keyboard_reference_pitch)
        sbVolume = root.findViewById(R.id.keyboard_slider_volume)

        vwTouchPad.setOnTouchListener(this)

        // Must run before the key spinner items are built, because they are mapped from
        // harmonicas.
        getAllHarmonicas()
        // The first value is the full name; the second strips the " (half)" style suffix that
        // getAllHarmonicas appends, so a half-valved key shows its bare name.
        val spinnerKeyItems = harmonicas.map {
            CustomSpinnerHolder(
                it.name,
                it.name.removeSuffix(" (${resources.getString(R.string.navigation_title_half)})")
            )
        }
        spKey.adapter = CustomSpinnerAdapter(
            activity?.applicationContext ?: throw NullPointerException(),
            spinnerKeyItems
        )
        // One listener class serves all three spinners and dispatches on the spinner's id.
        spKey.onItemSelectedListener = spinnerItemSelectedListener()

        val spinnerStimmungItems = stimmungs.map {
            CustomSpinnerHolder(
                it.displayLabel(resources),
                it.label(resources)
            )
        }
        spStimmung.adapter = CustomSpinnerAdapter(
            activity?.applicationContext ?: throw NullPointerException(),
            spinnerStimmungItems
        )
        spStimmung.onItemSelectedListener = spinnerItemSelectedListener()

        val spinnerReferencePitchItems = referencePitchs.map {
            CustomSpinnerHolder(
                "A$it",
                "A$it"
            )
        }
        spReferencePitch.adapter = CustomSpinnerAdapter(
            activity?.applicationContext ?: throw NullPointerException(),
            spinnerReferencePitchItems
        )
        spReferencePitch.onItemSelectedListener = spinnerItemSelectedListener()

        sbVolume.setOnSeekBarChangeListener(seekBarChangeListner())
        sbVolume.max = 100

        return root
    }


    override fun onStart() {
        super.onStart()

        // Every start stops the metronome and records it as not playing.
        sendPdMetronomeStart(false)
    }


    override fun onResume() {
        super.onResume()

        // Listeners are created here and removed in onPause, so they only receive Pd output while
        // the fragment is resumed.
        addPdListener()

        // Order matters: preferences must load before the offset uses referencePitch, and
        // getHarmonica must set the index before screenItemSettings reads it.
        getPreference()
        refPitchOffset =
            jp.elvirex.android.music.bendingtrainer.common.Utilities.calcReferencePitchOffset(
                referencePitch
            )
        getHarmonica()
        // Pushes the restored volume to Pd, because the seek bar listener only sends on release.
        toneGeneratorVolume(volume)

        screenItemSettings()
    }


    override fun onPause() {
        super.onPause()

        // Removes the same listener objects that addPdListener stored in the fields.
        removePdListener()


    }


    /**
     * Rebuilds harmonicas with the full-key entries first and the half-valved entries after them;
     * with no activity both lists come out empty.
     */
    private fun getAllHarmonicas() {
        val dbHelper = activity?.applicationContext?.let {
            DatabaseOpenHelper(it)
        }
        val db = dbHelper?.readableDatabase
        val harmonicasNewKey = db?.let { DaoHarmonicaDb(it).getAllHarmonica() } ?: emptyList()
        val harmonicaHalfs = db?.let { DaoHarmonicaDb(it).getAllHalfValved() } ?: emptyList()
        // The helper is closed once both lists have been read.
        dbHelper?.close()

        // Clearing first keeps repeated calls from duplicating entries.
        harmonicas.clear()
        harmonicasNewKey.forEach { harmonicas.add(it) }
        harmonicaHalfs.forEach {
            // The suffix makes half-valved names differ from the full ones, and onCreateView
            // strips it again for the short label.
            it.name = "${it.name} (${resources.getString(R.string.navigation_title_half)})"
            it.keyId = -it.keyId // the saved key id tells a half-valved key from the full one
            harmonicas.add(it)
        }
    }


    /**
     * Finds the saved key id in harmonicas, so a saved -8 selects the half-valved key 8 and 8
     * selects the full one. Without a match it looks for the entry named "C"; if neither exists,
     * the index keeps its previous value.
     */
    private fun getHarmonica() {
        val preferences = activity?.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )
        var isSelect = false
        if (preferences != null) {

            // Without a saved value, key id 8 is looked up.
            val intKey = preferences.getInt(
                "keyboard harmonica key id",
                8
            )

            // The loop never stops early, so if key ids repeat, the last match wins.
            harmonicas.forEachIndexed { index, harmonica ->
                if (harmonica.keyId == intKey) {
                    selectedHarmonicaIndex = index
                    isSelect = true
                }
            }
        }
        // Fall back to the C harmonica when the saved key is not found
        if (!isSelect) {
            harmonicas.forEachIndexed { index, harmonica ->
                if (harmonica.name == "C") {
                    selectedHarmonicaIndex = index
                }
            }
        }

    }


    /**
     * Loads temperament, reference pitch and volume, falling back to stored value 0, 440 and 30
     * when a key is missing; nothing changes without an activity.
     */
    private fun getPreference() {
        val preferences = activity?.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )

        if (preferences != null) {
            stimmung = Stimmung.getStimmung(
                preferences.getInt(
                    "keyboard stimmung",
                    0
                )
            )
            referencePitch = preferences.getInt(
                "keyboard reference pitch",
                440
            )
            volume = preferences.getInt(
                "keyboard volume",
                30
            )
        }
    }


    /**
     * Each setter writes one key to the same preferences file the readers use, and commit writes
     * it synchronously.
     */
    private fun setPreferenceHarmonica(keyId: Int) {
        val preferences = activity?.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )
        val editor = preferences?.edit()
        if (editor != null) {
            editor.putInt("keyboard harmonica key id", keyId)
            editor.commit()
        }
    }


    private fun setPreferenceStimmung(stimmung: Stimmung) {
        val preferences = activity?.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )
        val editor = preferences?.edit()
        if (editor != null) {
            editor.putInt("keyboard stimmung", stimmung.value)
            editor.commit()
        }
    }


    private fun setPreferenceReferencePitch(selectedReferencePitch: Int) {
        val preferences = activity?.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )
        val editor = preferences?.edit()
        if (editor != null) {
            editor.putInt("keyboard reference pitch", selectedReferencePitch)
            editor.commit()
        }
    }


    private fun setPreferenceVolune(volume: Int) {
        val preferences = activity?.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )
        val editor = preferences?.edit()
        if (editor != null) {
            editor.putInt("keyboard volume", volume)
            editor.commit()
        }

    }


    /**
     * Always returns true, so the pad consumes every event and keeps receiving the move and up
     * events that follow a down.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (view != null && view.id == R.id.keyboard_touch_pad) {
            val sizeWidth = vwTouchPad.width
            val sizeHeight = vwTouchPad.height
            if (event != null) {
                eventTouchPad(event, vwTouchPad.width.toFloat(), vwTouchPad.height.toFloat())
            }
        }

        return true
    }


    /**
     * Handles down, move and up/cancel. The point is rotated by the pad width into the harmonica's
     * coordinates, and a null frequency from getMidiNo sends note-off instead.
     */
    private fun eventTouchPad(event: MotionEvent, baseWidth: Float, baseHeight: Float) {
        val touchPadPoint = ECFPoint(event.x, event.y)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val frequency = selectedHarmonica.getMidiNo(
                    touchPadPoint.rotateLeft90(baseWidth),
                    referencePitch
                )

                if (frequency != null) {
                    keyboardrequencyOn(frequency)
                } else {
                    keyboardOff()
                }

                moveDot(touchPadPoint)
                // The indicator is switched off while playing, and all three filters are reset so
                // old readings do not mix into the next measurement.
                isOnPitchIndicator = false
                movingAverageAmp.resetTable(0f)
                movingAveragePitch.resetTable(0f)
                movingMedianPitch.resetTable()

                ivPitchIndicator1.alpha = 0f
                ivPitchIndicator2.alpha = 0f

            }
            // Lifting or cancelling re-enables the indicator, stops the note and fades the dot
            // out.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                isOnPitchIndicator = true
                keyboardOff()
                removeDot()
            }
            // keyboardFrequencyChange sends a fresh note-on when the finger slides back onto a
            // tile after an off.
            MotionEvent.ACTION_MOVE -> {
                val frequency = selectedHarmonica.getMidiNo(
                    touchPadPoint.rotateLeft90(baseWidth),
                    referencePitch
                )

                if (frequency != null) {
                    keyboardFrequencyChange(frequency)
                } else {
                    keyboardOff()
                }

                moveDot(touchPadPoint)
            }
        }
    }


    /**
     * Centers the dot on the touch: a touch at (100, 200) with a dot size of 46 gives a
     * translation of (77, 177). Each call starts a new 300 ms fade from the current alpha toward
     * 1, and earlier animators are not cancelled.
     */
    private fun moveDot(position: ECFPoint){
        ivTouchDot.translationX = position.x - touchDotsize / 2f
        ivTouchDot.translationY = position.y - touchDotsize / 2f

        val valueAnimator= ValueAnimator.ofFloat(alphaDot, 1f)
        valueAnimator.duration = 300
        valueAnimator.start()

        valueAnimator.addUpdateListener(object :ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(animation: ValueAnimator) {
                alphaDot = animation.animatedValue as Float
                ivTouchDot.alpha = alphaDot
            }
        })
    }


    /**
     * Fades from the current alpha to 0 over 300 ms, updating alphaDot as it goes so a new touch
     * resumes from there.
     */
    private fun removeDot(){
        val valueAnimator = ValueAnimator.ofFloat(alphaDot, 0f)
        valueAnimator.duration = 300
        valueAnimator.start()

        valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                alphaDot = animation.animatedValue as Float
                ivTouchDot.alpha = alphaDot
            }
        })
    }


    /**
     * Progress updates volume on every change, but Pd and the preferences are only told once the
     * user releases the thumb.
     */
    private inner class seekBarChangeListner: SeekBar.OnSeekBarChangeListener{

        override fun onProgressChanged(seekBar: SeekBar?, progression: Int, fromUser: Boolean) {
            volume = progression
        }


        override fun onStartTrackingTouch(seekBar: SeekBar?) {

        }


        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            toneGeneratorVolume(volume)
            setPreferenceVolune(volume)
        }
    }


    /**
     * Applies the current state to the screen: it selects each spinner, resolves
     * selectedHarmonica, lays out its tiles for the pad size and temperament, swaps the images,
     * hides the dot and indicators, and records the pad and dot sizes. onResume calls it, and so
     * does every spinner change.
     */
    private fun screenItemSettings(){

        spKey.setSelection(selectedHarmonicaIndex)

        var stimmungIndex = 0
        // Stays 0 when the current temperament is not in stimmungs.
        stimmungs.forEachIndexed { index, s ->
            if (stimmung == s) {
                stimmungIndex = index
            }
        }
        spStimmung.setSelection(stimmungIndex)

        var referencePitchIndex = 0
        referencePitchs.forEachIndexed { index, i ->
            if (referencePitch == i) {
                referencePitchIndex = index
            }
        }
        spReferencePitch.setSelection(referencePitchIndex)

        selectedHarmonica = harmonicas[selectedHarmonicaIndex]
        // The pad's height is passed before its width, matching the rotated layout that touches
        // use.
        selectedHarmonica.setupTileRanges(vwTouchPad.height.toFloat(), vwTouchPad.width.toFloat(), stimmung)

        ivKeyboardBase.setImageResource(selectedHarmonica.keyboardBaseImage())
        ivKeyboardNotes.setImageResource(selectedHarmonica.keyboardNotesImage())

        ivTouchDot.alpha = 0f
        ivPitchIndicator1.alpha = 0f
        ivPitchIndicator2.alpha = 0f

        sbVolume.progress = volume

        baseViewWidth = vwTouchPad.width.toFloat()
        baseViewHeight = vwTouchPad.height.toFloat()
        baseViewSizeX = vwTouchPad.height.toFloat()
        baseViewSizeY = vwTouchPad.width.toFloat()
        // The dot size is taken from the view's width, and moveDot uses it to center the dot.
        touchDotsize = ivTouchDot.width.toFloat()
        alphaDot = 0f
        beforeAlpha = 0f
    }


    /**
     * Each branch updates the field, saves it and reapplies the whole screen through
     * screenItemSettings.
     */
    private inner class spinnerItemSelectedListener: AdapterView.OnItemSelectedListener{

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The first layout, before onResume has restored the choices, must not overwrite them.
            if (!isResumed) return

            when (parent?.id) {
                R.id.keyboard_key -> {
                    selectedHarmonicaIndex = position
                    // Saves the entry's keyId, which is negative for half-valved entries, so
                    // getHarmonica can tell them apart later.
                    setPreferenceHarmonica(harmonicas[selectedHarmonicaIndex].keyId)
                    screenItemSettings()
                }
                R.id.keyboard_stimmung -> {
                    stimmung = stimmungs[position]
                    setPreferenceStimmung(stimmung)
                    screenItemSettings()
                }
                R.id.keyboard_reference_pitch -> {
                    referencePitch = referencePitchs[position]
                    // The offset must follow the new pitch before the next pitch reading arrives.
                    refPitchOffset =
                        jp.elvirex.android.music.bendingtrainer.common.Utilities.calcReferencePitchOffset(
                            referencePitch
                        )
                    setPreferenceReferencePitch(referencePitch)
                    screenItemSettings()
                }
            }
        }


        override fun onNothingSelected(parent: AdapterView<*>?) {

        }
    }


    /**
     * Creates two adapters and binds one to each symbol; each adapter still branches on source, so
     * either could serve both.
     */
    private fun addPdListener() {
        listenerPitch = PdListenerAdapter()
        listenerAmplitude = PdListenerAdapter()
        // The dispatcher comes from the host; with no listener set, nothing is registered.
        val pdUiDispatcher = keyboardFragmentListener?.passPdUiDispatcherToKeyboardFragment()
        pdUiDispatcher?.addListener(
            "out_pitchs_bending",
            listenerPitch
        )
        pdUiDispatcher?.addListener(
            "out_amps_bending",
            listenerAmplitude
        )
    }


    private fun removePdListener() {
        val pdUiDispatcher = keyboardFragmentListener?.passPdUiDispatcherToKeyboardFragment()
        pdUiDispatcher?.removeListener(
            "out_pitchs_bending",
            listenerPitch
        )
        pdUiDispatcher?.removeListener(
            "out_amps_bending",
            listenerAmplitude
        )
    }


    /**
     * The filter window sizes set the smoothing: a median over 11 pitch samples, then an average
     * over 8; amplitude is averaged over 8.
     */
    val   movingMedianPitch    = MovingMedian(11)
    val   movingAveragePitch = MovingAverage(8)
    var  movingAverageAmp = MovingAverage(8)
    var movingSerialHoleNo = MovingSerial(3)


    /**
     * Receives floats from the Pd dispatcher for the pitch and amplitude symbols.
     */
    inner class PdListenerAdapter : PdListener.Adapter() {


        override fun receiveFloat(source: String?, x: Float) {

            if (isOnPitchIndicator) {

                when (source) {
                    "out_pitchs_bending" -> {
                        // View changes are posted to the UI thread, and a missing activity throws
                        // NullPointerException.
                        activity?.runOnUiThread(Runnable {
                            pitchFunction(x)
                        }) ?: throw NullPointerException()
                    }
                    "out_amps_bending" -> {
                        activity?.runOnUiThread(Runnable {
                            amplitudeFunction(x)
                        }) ?: throw NullPointerException()
                    }
                }
            } else {
                ivPitchIndicator1.alpha = 0f
                ivPitchIndicator2.alpha = 0f
                beforeAlpha = 0f
            }
        }
    }

    /**
     * The median removes single-sample jumps before the average smooths the result; the indicator
     * moves only while the last averaged amplitude is above 60.
     */
    internal fun pitchFunction(x: Float) {
        val medianPitch = movingMedianPitch.median(x)
        val averagePitch = movingAveragePitch.average(medianPitch)

        if (amplitude > 60f) {
            pitchIndicatorMoving(averagePitch + refPitchOffset.toFloat())
        }
    }


    private fun pitchIndicatorMoving(pitch: Float) {
        // A null position returns early and leaves both indicators where they were.
        val indicatorPoints = selectedHarmonica.getIndicatorPosition(pitch.toDouble(), baseViewWidth, baseViewHeight)
        indicatorPoints?:return

        ivPitchIndicator1.translationX = indicatorPoints.first.x
        ivPitchIndicator1.translationY = indicatorPoints.first.y
        // A second point marks a sub-note; isExistSubNote tells the fade animation whether to show
        // the second indicator.
        if (indicatorPoints.second != null) {
            ivPitchIndicator2.translationX = (indicatorPoints.second as ECFPoint).x
            ivPitchIndicator2.translationY = (indicatorPoints.second as ECFPoint).y
            ivPitchIndicator2.alpha = 1f
            isExistSubNote = true
        } else {
            ivPitchIndicator2.alpha = 0f
            isExistSubNote = false
        }
    }

    var isExistSubNote = false


    internal fun amplitudeFunction(x: Float) {
        val averageAmp = movingAverageAmp.average(x)

        pitchIndicatorApprearing(averageAmp)
    }

    /**
     * Maps amplitude linearly onto alpha and clamps it: 80 gives (80-60)/40 = 0.5, 50 gives -0.25
     * and is clamped to 0, and 120 gives 1.5 and is clamped to 1.
     */
    private fun pitchIndicatorApprearing(amp: Float) {
        amplitude = amp
        // Map an amplitude of 60..100 to an alpha of 0..1
        var alphaIndicator = (amp - 60f) / 40f

        if (alphaIndicator <= 0f) {
            alphaIndicator = 0f
        }
        if (alphaIndicator >= 1f) {
            alphaIndicator = 1f
        }

        // The fade starts from the previous target, not from the alpha on screen, and runs for 500
        // ms.
        val valueAnimator = ValueAnimator.ofFloat(beforeAlpha, alphaIndicator)
        valueAnimator.duration = 500
        valueAnimator.start()

        valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val alphaAnimate = animation.animatedValue as Float

                ivPitchIndicator1.alpha = alphaAnimate
                if (isExistSubNote) {
                    ivPitchIndicator2.alpha = alphaAnimate
                } else {
                    ivPitchIndicator2.alpha = 0f
                }
            }
        })
        beforeAlpha = alphaIndicator
    }


    /**
     * Sets touchFlag so a following move sends a frequency change instead of a new note-on.
     */
    private fun keyboardrequencyOn(frequency: Double){
        touchFlag = true
        PdBase.sendFloat("keyboard_0_frequency_on", frequency.toFloat())
    }


    private fun keyboardOff(){
        touchFlag = false
        PdBase.sendBang("keyboard_0_off")
    }


    /**
     * Chooses between a change and a note-on by touchFlag, so sliding back onto a tile after an
     * off restarts the sound.
     */
    private fun keyboardFrequencyChange(frequency: Double){
        if (touchFlag) {
            PdBase.sendFloat("keyboard_0_frequency_change", frequency.toFloat())
        } else {
            touchFlag = true
            PdBase.sendFloat("keyboard_0_frequency_on", frequency.toFloat())
        }
    }


    private fun toneGeneratorVolume(volume: Int) {
        // Converts percent to a 0 to 1 float: a volume of 30 sends 0.3.
        val sendVolume = volume.toFloat() / 100
        PdBase.sendFloat("keyboard_volume", sendVolume)
    }


    /**
     * Sends the start or stop bang and stores the resulting state under "metronome is playing".
     */
    private fun sendPdMetronomeStart(isMetronomeStart: Boolean){
        if (isMetronomeStart) {
            PdBase.sendBang("metronome_start")
        } else {
            PdBase.sendBang("metronome_stop")
        }

        val preferences = activity?.getSharedPreferences(
            "key for BendingTrainer preferences",
            Context.MODE_PRIVATE
        )
        val editor = preferences?.edit()
        if (editor != null) {
            editor.putBoolean("metronome is playing", isMetronomeStart)
            editor.commit()
        }
    }


    var oldTargetChannel: Channel? = null
}
