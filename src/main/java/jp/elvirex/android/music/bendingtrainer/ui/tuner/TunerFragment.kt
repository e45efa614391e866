/*
 * Drives a harmonica tuner screen that takes amplitude and pitch values from a Pure Data patch and
 * shows a needle, a note name, a tuning dot and hole marks. onResume registers two
 * PdListenerAdapter instances with the dispatcher supplied by the host activity, and onPause
 * removes them. Each incoming float is posted to the UI thread and passed to amplitudeFunction or
 * pitchFunction, which smooth it and animate the views. In manual mode the user picks a hole with
 * the buttons and the needle is measured against that hole's note. In auto mode the played note
 * picks the hole, and preferences keep the mode, hole, harmonica key, tuning dot and reference
 * pitch between sessions.
 */
package jp.elvirex.android.music.bendingtrainer.ui.tuner

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import jp.elvirex.android.music.bendingtrainer.ActivitySettingsTuner
import jp.elvirex.android.music.bendingtrainer.R
import jp.elvirex.android.music.bendingtrainer.db.DaoHarmonicaDb
import jp.elvirex.android.music.bendingtrainer.db.DatabaseOpenHelper
import jp.elvirex.android.music.bendingtrainer.enum_.Breath
import jp.elvirex.android.music.bendingtrainer.enum_.Note
import jp.elvirex.android.music.bendingtrainer.enum_.Stimmung
import jp.elvirex.android.music.bendingtrainer.model.Channel
import jp.elvirex.android.music.bendingtrainer.model.Harmonica
import jp.elvirex.android.music.bendingtrainer.model.MovingAverage
import jp.elvirex.android.music.bendingtrainer.model.MovingMedian
import jp.elvirex.android.music.bendingtrainer.model.MovingSerial

import kotlin.math.log2
import kotlin.math.pow

import org.puredata.core.PdBase
import org.puredata.core.PdListener

/** The [Fragment] is for tuner */
class TunerFragment : Fragment() {

	// Fragmentと呼び出し元のアクテビティをつなぐリスナを設定する
	// Define listener for fragment and activity
	var tunerFragmentListener: TunerFragmentListener? = null
	/**
	 * The host context must implement TunerFragmentListener, because addPdListener and
	 * removePdListener get the Pd dispatcher from it; any other host makes attachment fail with
	 * ClassCastException.
	 */
	override fun onAttach(context: Context) {
		super.onAttach(context)
		this.tunerFragmentListener = context as? TunerFragmentListener ?: throw ClassCastException("$context must implement TunerFragmentListener")
	}

	// 画面アイテムのセットアップ
	private lateinit var ibSettings: ImageButton
	/**
	 * View references bound in onCreateView; the lateinit ones must not be touched before that
	 * method has run.
	 */
	private lateinit var swMode: Switch
	private lateinit var tvNote: TextView
	private lateinit var ivNeedle: ImageView
	private lateinit var tvStimmungMark: TextView
	internal lateinit var ivStimmungMark: ImageView
	private lateinit var tvReferencePitch: TextView
	private lateinit var spHarmonicaName: Spinner
	/**
	 * Index n of each of these four arrays belongs to hole n, matching Channel.holeNo, so hole
	 * numbers run from 0 to 9.
	 */
	internal val ivHoleBlow = arrayOfNulls<ImageView>(10)
	internal val ivHoleDraw = arrayOfNulls<ImageView>(10)
	private val btHoleBlow = arrayOfNulls<Button>(10)
	private val btHoleDraw = arrayOfNulls<Button>(10)

	// 画面から読み取るパラメータのセットアップ
	private var dotStimmung = Stimmung.JUSTiNTONATION_MAJOR
    /**
     * Reference A frequency in Hz, read from preferences in getPreference and turned into
     * refPitchOffset in onResume.
     */
    private var referencePitch = 440
    /**
     * MIDI number of the note the needle is measured against; setNoteName writes it and
     * pitchUiRunnable reads it when each pitch event arrives.
     */
    internal var targetMidiNo = 0
	/**
	 * Hole chosen in manual mode; getPreference overwrites its fields and setPreference(Channel)
	 * replaces it and saves it.
	 */
	private var selectedChannel = Channel(4, Breath.BLOW)
    /**
     * Hole recognised in auto mode, or null when no played note matches a hole; used as the
     * "before" channel when marks change.
     */
    private var selectedAutoChannel: Channel? = null
	private var isManualMode = true
    /**
     * Position in harmonicas of the chosen harmonica; the spinner position and this index refer to
     * the same list order.
     */
    private var selectedHarmonicaIndex = 0
    /**
     * Filled once in onCreateView from the database; every harmonicas[selectedHarmonicaIndex]
     * lookup expects the list to be non-empty.
     */
    private var harmonicas: List<Harmonica> = emptyList()

    // 画面計算に用いるパラメータのセットアップ
	var amplitude = 0.0f
	/**
	 * Last needle position as a fraction of gaugeWidth, kept in -0.5..0.5; the next needle
	 * animation starts from it.
	 */
	var xRate = 0.0f
	/**
	 * Last needle alpha target in 0..1; the next fade starts from it so successive animations join
	 * up.
	 */
	var alphaValue = 0.0f
	/**
	 * Gauge width in pixels, written on every layout pass; until the first pass it is 0, so every
	 * offset scaled by it is 0 too.
	 */
	var gaugeWidth = 0.0f
	/**
	 * Semitone shift from calcReferencePitchOffset that is added to measured pitches before they
	 * are compared with MIDI numbers.
	 */
	var refPitchOffset = 0.0f		// 基準ピッチごとのオフセット値

	// Moving median / moving average filters
    val movingMedianPitch = MovingMedian(11)         // For pitch displaying
    val movingAveragePitch = MovingAverage(8)        // For needle displaying
    val movingAverageAutoPitch = MovingAverage(3)    // For playing note name displaying in auto mode
    /**
     * Last note number handled in auto mode, or -1 while no note is shown; pitchFunction redraws
     * marks only when this changes.
     */
    var oldMidiNo = -1
    /**
     * Takes each rounded note number in auto mode, and what it returns is taken as the played
     * note.
     */
    var movingSerialNoteName = MovingSerial(3)
    var movingAverageAmp = MovingAverage(8)

    // Override with lifecycle
	override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
	}

	/**
	 * Inflates the layout, binds views, loads harmonicas into the spinner and sets the button and
	 * switch listeners; the spinner listener is set later in onResume.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_tuner, container, false)

		// ゲージの幅を取得する
		val clGauge = view.findViewById<ConstraintLayout>(R.id.tuner_gauge)
		// The gauge width is known only after layout, so it is read in the listener and reused by
		// the needle, dot and hole mark code.
		clGauge.viewTreeObserver
				.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
					override fun onGlobalLayout() {
						gaugeWidth = clGauge.width.toFloat()
					}
				})

		// The layout ids for the dot and its label are spelled differently from the field names,
		// so match them carefully when editing.
		this.tvNote = view.findViewById(R.id.tuner_note)
        this.ivStimmungMark = view.findViewById(R.id.tuner_stummung_mark)
        this.ivNeedle = view.findViewById(R.id.tuner_needle)
		this.tvStimmungMark = view.findViewById(R.id.tuner_target_pitch_dot_name)
		this.tvReferencePitch = view.findViewById(R.id.tuner_reference_pitch)
		this.spHarmonicaName = view.findViewById(R.id.tuner_harmonica_name)

		// Blow and draw mark images are bound per hole so that the hole number can index them
		// directly.
		this.ivHoleBlow[0] = view.findViewById(R.id.tuner_blow_0)
		this.ivHoleBlow[1] = view.findViewById(R.id.tuner_blow_1)
		this.ivHoleBlow[2] = view.findViewById(R.id.tuner_blow_2)
		this.ivHoleBlow[3] = view.findViewById(R.id.tuner_blow_3)
		this.ivHoleBlow[4] = view.findViewById(R.id.tuner_blow_4)
		this.ivHoleBlow[5] = view.findViewById(R.id.tuner_blow_5)
		this.ivHoleBlow[6] = view.findViewById(R.id.tuner_blow_6)
		this.ivHoleBlow[7] = view.findViewById(R.id.tuner_blow_7)
		this.ivHoleBlow[8] = view.findViewById(R.id.tuner_blow_8)
		this.ivHoleBlow[9] = view.findViewById(R.id.tuner_blow_9)

		this.ivHoleDraw[0] = view.findViewById(R.id.tuner_draw_0)
		this.ivHoleDraw[1] = view.findViewById(R.id.tuner_draw_1)
		this.ivHoleDraw[2] = view.findViewById(R.id.tuner_draw_2)
		this.ivHoleDraw[3] = view.findViewById(R.id.tuner_draw_3)
		this.ivHoleDraw[4] = view.findViewById(R.id.tuner_draw_4)
		this.ivHoleDraw[5] = view.findViewById(R.id.tuner_draw_5)
		this.ivHoleDraw[6] = view.findViewById(R.id.tuner_draw_6)
		this.ivHoleDraw[7] = view.findViewById(R.id.tuner_draw_7)
		this.ivHoleDraw[8] = view.findViewById(R.id.tuner_draw_8)
		this.ivHoleDraw[9] = view.findViewById(R.id.tuner_draw_9)

		// The button ids bound here are the same ids matched in buttonClickListner.onClick.
		this.btHoleBlow[0] = view.findViewById(R.id.tuner_button_channel_blow_0)
		this.btHoleBlow[1] = view.findViewById(R.id.tuner_button_channel_blow_1)
		this.btHoleBlow[2] = view.findViewById(R.id.tuner_button_channel_blow_2)
		this.btHoleBlow[3] = view.findViewById(R.id.tuner_button_channel_blow_3)
		this.btHoleBlow[4] = view.findViewById(R.id.tuner_button_channel_blow_4)
		this.btHoleBlow[5] = view.findViewById(R.id.tuner_button_channel_blow_5)
		this.btHoleBlow[6] = view.findViewById(R.id.tuner_button_channel_blow_6)
		this.btHoleBlow[7] = view.findViewById(R.id.tuner_button_channel_blow_7)
		this.btHoleBlow[8] = view.findViewById(R.id.tuner_button_channel_blow_8)
		this.btHoleBlow[9] = view.findViewById(R.id.tuner_button_channel_blow_9)

		this.btHoleDraw[0] = view.findViewById(R.id.tuner_button_channel_draw_0)
		this.btHoleDraw[1] = view.findViewById(R.id.tuner_button_channel_draw_1)
		this.btHoleDraw[2] = view.findViewById(R.id.tuner_button_channel_draw_2)
		this.btHoleDraw[3] = view.findViewById(R.id.tuner_button_channel_draw_3)
		this.btHoleDraw[4] = view.findViewById(R.id.tuner_button_channel_draw_4)
		this.btHoleDraw[5] = view.findViewById(R.id.tuner_button_channel_draw_5)
		this.btHoleDraw[6] = view.findViewById(R.id.tuner_button_channel_draw_6)
		this.btHoleDraw[7] = view.findViewById(R.id.tuner_button_channel_draw_7)
		this.btHoleDraw[8] = view.findViewById(R.id.tuner_button_channel_draw_8)
		this.btHoleDraw[9] = view.findViewById(R.id.tuner_button_channel_draw_9)

		this.ibSettings = view.findViewById(R.id.tuner_button_settings)
		this.swMode = view.findViewById(R.id.tuner_switch_mode)

		// ハーモニカDBからハーモニカのリストをロード
		getAllHarmonicas()
		// スピナー設定
		val hmnName = ArrayList<String>()
		// Spinner entries follow the order of harmonicas, so position n selects harmonicas[n].
		for (hmn in harmonicas)
			hmnName.add(hmn.name)
		// Adapter creation needs an attached activity, since the application context is unwrapped
		// with !!.
		val adapter = ArrayAdapter(this.activity?.applicationContext!!,
				R.layout.spinner_harmonica_name, hmnName)
		adapter.setDropDownViewResource(R.layout.spinner_harmonica_name_dropdown)
		this.spHarmonicaName.adapter = adapter

		// リスナの設定
        this.btHoleBlow.forEach { b -> b?.setOnClickListener(buttonClickListner()) }
        this.btHoleDraw.forEach { b -> b?.setOnClickListener(buttonClickListner()) }
		this.ibSettings.setOnClickListener(this.buttonClickListner())
		this.swMode.setOnCheckedChangeListener(this.switchCheckedChangeListner())

		return view
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
	}

	/**
	 * Stops the metronome in the Pd patch each time the tuner becomes visible, and records that it
	 * is stopped.
	 */
	override fun onStart() {
		super.onStart()
		this.sendPdMetronomeStart(false)
	}

	/**
	 * Preferences and the chosen harmonica are re-read on every resume, so values saved while the
	 * fragment was hidden, for example in the settings screen, are applied here.
	 */
	override fun onResume() {
		super.onResume()
		// Registered first so pitch and amplitude events reach the fragment while it is in the
		// foreground; onPause removes them.
		this.addPdListener()
		this.getPreference()
        this.getHarmonica()
		this.screenItemSettings()
		// Set only now: the tab is laid out before onResume (it waits for the enter animation), and
		// the spinner's first layout would report position 0 to a listener set in onCreateView.
		this.spHarmonicaName.onItemSelectedListener = this.spinnerItemSelectedListener()
		// Worked after the screen is drawn: at A442 the value is 12 × log2(440/442) ≈ -0.0785
		// semitone.
		this.refPitchOffset = this.calcReferencePitchOffset(this.referencePitch)
	}

	/**
	 * Stops Pd events while paused, so the UI update code does not run for a fragment that is not
	 * in the foreground.
	 */
	override fun onPause() {
		super.onPause()
		this.removePdListener()
	}

	override fun onStop() {
		super.onStop()
	}

	override fun onDestroy() {
		super.onDestroy()
	}

	override fun onDetach() {
		super.onDetach()
	}

	/*
	 * DBから取得する
	 * Get data from db
	 */
	private fun getAllHarmonicas() {
		// Opens a readable database through the helper, loads every harmonica and closes the
		// helper; with no activity the list stays unchanged.
		val dbHelper = activity?.applicationContext?.let { DatabaseOpenHelper(it) }
		val db = dbHelper?.readableDatabase
		if (db != null)
			this.harmonicas = DaoHarmonicaDb(db).getAllHarmonica()
		dbHelper?.close()
	}

	/**
	 * Restores selectedHarmonicaIndex from the saved key id, with 8 as the default. If several
	 * harmonicas share that key id the last one wins. With no match it falls back to the last
	 * harmonica named "C", and if there is none the index keeps its previous value.
	 */
	private fun getHarmonica() {
		val spf = this.activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
		var isKeyExist = false
		if (spf != null) {
			// The default key id 8 applies when nothing has been saved yet.
			val selectedHarmonicaKeyId = spf.getInt("tuner harmonica key id", 8)
			var n = 0
			for (hmn in this.harmonicas) {
				if (hmn.keyId == selectedHarmonicaKeyId) {
					this.selectedHarmonicaIndex = n
					isKeyExist = true
				}
				n ++
			}
		}
		// Fallback used when no preferences are available or no harmonica has the saved key id.
		if (! isKeyExist) {
			for ((n, hmn) in this.harmonicas.withIndex()) {
				if (hmn.name == "C")
					this.selectedHarmonicaIndex = n
			}
		}
	}

	/**
	 * Saves the chosen harmonica by key id rather than by list index, so the choice survives
	 * changes in list order.
	 */
	private fun setHarmonica(keyId: Int) {
		val spf = this.activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
		val editor = spf?.edit()
		editor?.putInt("tuner harmonica key id", keyId)
		editor?.commit()
	}

    /*
     * Preference
     */
	private fun getPreference() {
		// Defaults when keys are missing: stimmung code 1, A440, breath code 0, hole 0 and manual
		// mode.
		val spf = this.activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
		if (spf != null) {
			// Stored integer codes are turned back into enum values through the companion lookups
			// of Stimmung and Breath.
			this.dotStimmung = spf.getInt("tuner stimmung",
					1).run(Stimmung.Companion::getStimmung)
            this.referencePitch = spf.getInt("tuner reference pitch", 440)
			this.selectedChannel.breath = spf.getInt("tuner channel breath", 0)
					.run(Breath.Companion::getBreath)
			this.selectedChannel.holeNo = spf.getInt("tuner channel hole no", 0)
            this.isManualMode = spf.getBoolean("tuner is manual mode", true)
		}
	}

	/**
	 * Updates selectedChannel in memory as well as on disk; callers that need the previous channel
	 * must read it before this call.
	 */
	private fun setPreference(channel: Channel) {
        this.selectedChannel = channel
		val spf = this.activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
		val editor = spf?.edit()
		editor?.putInt("tuner channel breath", channel.breath.value)
		editor?.putInt("tuner channel hole no", channel.holeNo)
		editor?.commit()
	}

	/**
	 * Keeps isManualMode and its saved value in step; pitchFunction reads the field on every pitch
	 * event.
	 */
	private fun setPreference(isManual: Boolean) {
        this.isManualMode = isManual
		val spf = this.activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
		val editor = spf?.edit()
		editor?.putBoolean("tuner is manual mode", isManual)
		editor?.commit()
	}

	/*
	 * Modes of tuner
	 * マニュアルモード時のみ、ホールボタンの操作を受け付ける
     */

    // Private functions ///////////////////////////////////////////////////////////////////////////

	private fun setNote(harmonica: Harmonica, channel: Channel, isAnimated: Boolean) {
		// The note comes from the harmonica's blow or draw MIDI table at the hole index; any other
		// breath value gives 0.
		val midiNo =
                when(channel.breath) {
                    Breath.BLOW -> harmonica.midiNoBlow!![channel.holeNo]
                    Breath.DRAW -> harmonica.midiNoDraw!![channel.holeNo]
                    else -> 0
                }
        setNoteName(midiNo, isAnimated)
	}

    /**
     * Sets both the displayed label and targetMidiNo, so the needle is measured against the note
     * that is shown.
     */
    private fun setNoteName(midiNo: Int, isAnimated: Boolean) {
        this.targetMidiNo = midiNo
        this.tvNote.text = Note.getNote(midiNo).label()
        this.tvNote.alpha =
				if (isAnimated)
					1.0f
				else
					1.0f
    }

    /**
     * The animated path fades the note label from fully opaque to invisible over 200 ms; the other
     * path hides it at once.
     */
    private fun dismissNotesName(isAnimated: Boolean) {
		if (isAnimated) {
			val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
			animator.duration = 200
			animator.start()
			animator.addUpdateListener() {
				this@TunerFragment.tvNote.alpha = animator.animatedValue as Float }
		}
		else
			this.tvNote.alpha = 0.0f
	}

    /**
     * Places the tuning dot at a horizontal offset of gaugeWidth × gap / 100 for this hole and
     * tuning, so a gap of 14 gives 0.14 × gaugeWidth. That is the same scale on which one semitone
     * moves the needle one gauge width.
     */
    private fun setStimmungMark(channel: Channel, stimmung: Stimmung, isAnimated: Boolean) {
		// The / 100f turns the gap into a fraction of the gauge width.
		val gapRate = Harmonica.gap(channel, stimmung) / 100f
		// x is computed before the animation starts, so the end listener uses the gauge width from
		// the moment of the call.
		val x = this.gaugeWidth * gapRate
		if (isAnimated) {
			val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
			animator.duration = 200
			animator.addUpdateListener() { this@TunerFragment.ivStimmungMark.alpha = animator.animatedValue as Float }
			// When animated, the dot fades out at its old place, then jumps to x and reappears
			// when the fade ends, so it never slides across the gauge.
			animator.addListener(object: Animator.AnimatorListener {
				override fun onAnimationEnd(p0: Animator?) {
					this@TunerFragment.ivStimmungMark.translationX = x
					this@TunerFragment.ivStimmungMark.alpha = 1.0f
				}
				override fun onAnimationRepeat(p0: Animator?) { }
				override fun onAnimationCancel(p0: Animator?) { }
				override fun onAnimationStart(p0: Animator?) { }
			})
			animator.start()
		}
		else {
			this.ivStimmungMark.translationX = x
			this.ivStimmungMark.alpha = 1.0f
		}
	}

	private fun dismissStimmungMark(isAnimated: Boolean) {
		if (isAnimated) {
			val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
			animator.duration = 200
			animator.start()
			animator.addUpdateListener() { this@TunerFragment.ivStimmungMark.alpha = animator.animatedValue as Float }
		}
		else
			this.ivStimmungMark.alpha = 0.0f
	}

    /**
     * Shows the manual-mode hole mark for afterChannel and hides the one for beforeChannel. Blow
     * marks slide toward +gaugeWidth and draw marks toward -gaugeWidth. Marks that match neither
     * channel are set to alpha 0.
     */
    private fun setChannelMarkManual(beforeChannel: Channel?, afterChannel: Channel?, isAnimated: Boolean) {
        // Nothing happens when the channel is unchanged, so callers pass null as beforeChannel to
        // force the marks to be drawn.
        if (beforeChannel == afterChannel)
            return
        // For each hole the old mark fades out while moving off the gauge, and the new mark fades
        // in while moving back to its place.
        if (isAnimated) {
            for (n in 0..9) {
                if (beforeChannel == Channel(n, Breath.BLOW)) {
                    val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
                    animator.duration = 300
                    animator.start()
                    animator.addUpdateListener() {
                        this@TunerFragment.ivHoleBlow[n]?.alpha = animator.animatedValue as Float
                        // translationX = (1 - v) × gaugeWidth, so at v = 1 the mark is in place,
                        // and at v = 0.5 it is half a gauge width to the right.
                        this@TunerFragment.ivHoleBlow[n]?.translationX =
                                (1.0f - animator.animatedValue as Float)
                                        .times(this@TunerFragment.gaugeWidth)
                    }
                }
                else if (afterChannel == Channel(n, Breath.BLOW)) {
                    val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
                    animator.duration = 300
                    animator.start()
                    animator.addUpdateListener() {
                        this@TunerFragment.ivHoleBlow[n]?.alpha = animator.animatedValue as Float
                        this@TunerFragment.ivHoleBlow[n]?.translationX =
                                (1.0f - animator.animatedValue as Float)
                                        .times(this@TunerFragment.gaugeWidth)
                    }
                }
                else
                    this.ivHoleBlow[n]?.alpha = 0.0f
                if (beforeChannel == Channel(n, Breath.DRAW)) {
                    val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
                    animator.duration = 300
                    animator.start()
                    animator.addUpdateListener() {
                        this@TunerFragment.ivHoleDraw[n]?.alpha = animator.animatedValue as Float
                        // Draw marks use a negative factor, so they enter and leave from the
                        // opposite side to blow marks.
                        this@TunerFragment.ivHoleDraw[n]?.translationX =
                                (1.0f - animator.animatedValue as Float)
                                        .times(-1.0f * this@TunerFragment.gaugeWidth)
                    }
                }
                else if (afterChannel == Channel(n, Breath.DRAW)) {
                    val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
                    animator.duration = 300
                    animator.start()
                    animator.addUpdateListener() {
                        this@TunerFragment.ivHoleDraw[n]?.alpha = animator.animatedValue as Float
                        this@TunerFragment.ivHoleDraw[n]?.translationX =
                                (1.0f - animator.animatedValue as Float)
                                        .times(-1.0f * this@TunerFragment.gaugeWidth)
                    }
                }
                else
                    this.ivHoleDraw[n]?.alpha = 0.0f
            }
        }
        else
            for (n in 0..9) {
                // Without animation only the mark for afterChannel is shown, and all other marks
                // are cleared at once.
                if (Channel(n, Breath.BLOW) == afterChannel)
                    this.ivHoleBlow[n]?.alpha = 1.0f
                else
                    this.ivHoleBlow[n]?.alpha = 0.0f
                if (Channel(n, Breath.DRAW) == afterChannel)
                    this.ivHoleDraw[n]?.alpha = 1.0f
                else
                    this.ivHoleDraw[n]?.alpha = 0.0f
            }
    }

    /**
     * Auto-mode version of the hole marks, with fades only and no sliding. Draw 1 and blow 2 form
     * a pair whose two marks always fade in or out together. The loops that follow skip the paired
     * indices when the pair is animating, so the plain alpha writes cannot cut across those fades.
     */
    private fun setChannelMarkAuto(beforeChannel: Channel?, afterChannel: Channel?) {
        if (beforeChannel == afterChannel)
            return

		// Channel(1, DRAW) と Channel(2, BLOW) は両方のマークを同時に表示/消去する
        if (afterChannel == Channel(1, Breath.DRAW) || afterChannel == Channel(2, Breath.BLOW)) {
            // The new channel is a pair member, so both paired marks fade in from 0 over 300 ms.
            val animatorBlow2 = ValueAnimator.ofFloat(0.0f, 1.0f)
            animatorBlow2.duration = 300
            animatorBlow2.start()
            animatorBlow2.addUpdateListener() { this@TunerFragment.ivHoleBlow[2]?.alpha = animatorBlow2.animatedValue as Float }
            val animatorDraw1 = ValueAnimator.ofFloat(0.0f, 1.0f)
            animatorDraw1.duration = 300
            animatorDraw1.start()
            animatorDraw1.addUpdateListener() { this@TunerFragment.ivHoleDraw[1]?.alpha = animatorDraw1.animatedValue as Float }
        }
        else if (beforeChannel == Channel(1, Breath.DRAW) || beforeChannel == Channel(2, Breath.BLOW)) {
            // The old channel was a pair member and the new one is not, so both paired marks fade
            // out.
            val animatorBlow2 = ValueAnimator.ofFloat(1.0f, 0.0f)
            animatorBlow2.duration = 300
            animatorBlow2.start()
            animatorBlow2.addUpdateListener() { this@TunerFragment.ivHoleBlow[2]?.alpha = animatorBlow2.animatedValue as Float }
            val animatorDraw1 = ValueAnimator.ofFloat(1.0f, 0.0f)
            animatorDraw1.duration = 300
            animatorDraw1.start()
            animatorDraw1.addUpdateListener() { this@TunerFragment.ivHoleDraw[1]?.alpha = animatorDraw1.animatedValue as Float }
        }
        // Neither channel is a pair member: the old mark fades out, the new one fades in and every
        // other mark is cleared.
        if (beforeChannel != Channel(1, Breath.DRAW) && beforeChannel != Channel(2, Breath.BLOW) &&
                afterChannel != Channel(1, Breath.DRAW) && afterChannel != Channel(2, Breath.BLOW))
            for (n in 0..9) {
                if (beforeChannel == Channel(n, Breath.BLOW)) {
                    val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
                    animator.duration = 300
                    animator.start()
                    animator.addUpdateListener() {
                        this@TunerFragment.ivHoleBlow[n]?.alpha = animator.animatedValue as Float }
                }
                else if (afterChannel == Channel(n, Breath.BLOW)) {
                    val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
                    animator.duration = 300
                    animator.start()
                    animator.addUpdateListener() {
                        this@TunerFragment.ivHoleBlow[n]?.alpha = animator.animatedValue as Float }
                }
                else
                    this.ivHoleBlow[n]?.alpha = 0.0f
                if (beforeChannel == Channel(n, Breath.DRAW)) {
                    val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
                    animator.duration = 300
                    animator.start()
                    animator.addUpdateListener() {
                        this@TunerFragment.ivHoleDraw[n]?.alpha = animator.animatedValue as Float }
                }
                else if (afterChannel == Channel(n, Breath.DRAW)) {
                    val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
                    animator.duration = 300
                    animator.start()
                    animator.addUpdateListener() {
                        this@TunerFragment.ivHoleDraw[n]?.alpha = animator.animatedValue as Float }
                }
                else
                    this.ivHoleDraw[n]?.alpha = 0.0f
            }
        else if (afterChannel != Channel(1, Breath.DRAW) && afterChannel != Channel(2, Breath.BLOW))
            // The pair is fading out here, so only the new mark fades in, and the other marks
            // apart from blow 2 and draw 1 are cleared.
            for (n in 0..9) {
                if (n != 2) {
                    if (afterChannel == Channel(n, Breath.BLOW)) {
                        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
                        animator.duration = 300
                        animator.start()
                        animator.addUpdateListener() {
                            this@TunerFragment.ivHoleBlow[n]?.alpha = animator.animatedValue as Float }
                    }
                    else
                        this.ivHoleBlow[n]?.alpha = 0.0f
                }
                if (n != 1) {
                    if (afterChannel == Channel(n, Breath.DRAW)) {
                        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
                        animator.duration = 300
                        animator.start()
                        animator.addUpdateListener() {
                            this@TunerFragment.ivHoleDraw[n]?.alpha = animator.animatedValue as Float }
                    }
                    else
                        this.ivHoleDraw[n]?.alpha = 0.0f
                }
            }
        else
            for (n in 0..9) {
                // The pair is fading in here, so only the old single mark fades out, and the other
                // marks apart from blow 2 and draw 1 are cleared.
                if (n != 2) {
                    if (beforeChannel == Channel(n, Breath.BLOW)) {
                        val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
                        animator.duration = 300
                        animator.start()
                        animator.addUpdateListener() {
                            this@TunerFragment.ivHoleBlow[n]?.alpha = animator.animatedValue as Float }
                    }
                    else
                        this.ivHoleBlow[n]?.alpha = 0.0f
                }
                if (n != 1) {
                    if (beforeChannel == Channel(n, Breath.DRAW)) {
                        val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
                        animator.duration = 300
                        animator.start()
                        animator.addUpdateListener() {
                            this@TunerFragment.ivHoleDraw[n]?.alpha = animator.animatedValue as Float }
                    }
                    else
                        this.ivHoleDraw[n]?.alpha = 0.0f
                }
            }
    }

    /**
     * Hides the auto-mode marks. A null beforeChannel or a non-animated call clears all marks at
     * once. Otherwise only the old mark, or both paired marks for draw 1 and blow 2, fade out over
     * 300 ms, and the rest are cleared.
     */
    private fun dismissChannelMarkAuto(beforeChannel: Channel?, isAnimated: Boolean) {
		// Non-null beforeChannel means a mark may be on screen and can be faded.
		if (beforeChannel != null) {
			if (isAnimated) {
				// One animator drives both paired marks, so they fade in step.
				if (beforeChannel == Channel(1, Breath.DRAW) || beforeChannel == Channel(2, Breath.BLOW)) {
					val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
					animator.duration = 300
					animator.start()
					animator.addUpdateListener() {
						this@TunerFragment.ivHoleBlow[2]?.alpha = animator.animatedValue as Float
						this@TunerFragment.ivHoleDraw[1]?.alpha = animator.animatedValue as Float }
				}
				else
					for (n in 0..9) {
						if (beforeChannel == Channel(n, Breath.BLOW)) {
							val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
							animator.duration = 300
							animator.start()
							animator.addUpdateListener() {
								this@TunerFragment.ivHoleBlow[n]?.alpha = animator.animatedValue as Float }
						}
						else if (beforeChannel == Channel(n, Breath.DRAW)) {
							val animator = ValueAnimator.ofFloat(1.0f, 0.0f)
							animator.duration = 300
							animator.start()
							animator.addUpdateListener() {
								this@TunerFragment.ivHoleDraw[n]?.alpha = animator.animatedValue as Float }
						}
						else {
							this.ivHoleBlow[n]?.alpha = 0.0f
							this.ivHoleDraw[n]?.alpha = 0.0f }
					}
			}
				else
					for (n in 0..9) {
						this.ivHoleBlow[n]?.alpha = 0.0f
						this.ivHoleDraw[n]?.alpha = 0.0f }
			}
		else
			for (n in 0..9) {
				this.ivHoleBlow[n]?.alpha = 0.0f
				this.ivHoleDraw[n]?.alpha = 0.0f }
    }

    /**
     * Enabled buttons are shown at alpha 0.5 and disabled ones at 0, so buttons are only visible
     * while they accept taps.
     */
    private fun setHoleButtons(isEnable: Boolean, isAnimated: Boolean) {
        for (b in this.btHoleBlow) { b?.isEnabled = isEnable }
        for (b in this.btHoleDraw) { b?.isEnabled = isEnable }
        // The animated path fades between 0 and 0.5 over 300 ms. The enabled state is set first,
        // so a disabled button stops taking taps before it has faded.
        if (isAnimated)
            if (isEnable) {
                for (b in this.btHoleBlow) {
                    val animator = ValueAnimator.ofFloat(0.0f, 0.5f)
                    animator.duration = 300
                    animator.start()
                    animator.addUpdateListener() { b?.alpha = animator.animatedValue as Float }
                }
                for (b in this.btHoleDraw) {
                    val animator = ValueAnimator.ofFloat(0.0f, 0.5f)
                    animator.duration = 300
                    animator.start()
                    animator.addUpdateListener() { b?.alpha = animator.animatedValue as Float }
                }
            }
            else {
                for (b in this.btHoleBlow) {
                    val animator = ValueAnimator.ofFloat(0.5f, 0.0f)
                    animator.duration = 300
                    animator.start()
                    animator.addUpdateListener() { b?.alpha = animator.animatedValue as Float }
                }
                for (b in this.btHoleDraw) {
                    val animator = ValueAnimator.ofFloat(0.5f, 0.0f)
                    animator.duration = 300
                    animator.start()
                    animator.addUpdateListener() { b?.alpha = animator.animatedValue as Float }
                }
            }
        else {
            // The non-animated path is used when the screen is first drawn, so buttons appear in
            // their final state with no fade.
            if (isEnable) {
                for (b in this.btHoleBlow) { b?.alpha = 0.5f }
                for (b in this.btHoleDraw) { b?.alpha = 0.5f }
            }
            else {
                for (b in this.btHoleBlow) { b?.alpha = 0.0f }
                for (b in this.btHoleDraw) { b?.alpha = 0.0f }
            }
        }
    }

    /**
     * Redraws the whole screen from the current fields. It is called on every resume and after
     * each harmonica choice, so it has to work from any earlier screen state. The needle starts
     * hidden until amplitude raises its alpha.
     */
    private fun screenItemSettings() {
		// ステータスバーのアイテムをセッティングする

		// ニードルの初期設定
		this.ivNeedle.alpha = 0.0f

		// ドットの設定
		this.setStimmungMark(this.selectedChannel, this.dotStimmung, false)
		// Other tuning values leave the dot label unchanged.
		when(this.dotStimmung) {
			Stimmung.TEMPERAMENT_EQUAL -> this.tvStimmungMark.text = "dot: " + resources.getString(R.string.label_dot_equal_temperament_display)
			Stimmung.JUSTiNTONATION_MAJOR -> this.tvStimmungMark.text = "dot: " + resources.getString(R.string.label_dot_just_intonation_display)
			Stimmung.MARINEBAND -> this.tvStimmungMark.text = "dot: " + resources.getString(R.string.label_dot_marine_band_tune_display)
			else -> { }
		}

		// リファレンスピッチの設定
		this.tvReferencePitch.text = "A" + this.referencePitch.toString()

		// ハーモニカ名の設定
		this.spHarmonicaName.setSelection(this.selectedHarmonicaIndex)

		// ExecuteModeに応じた処理（マニュアルモードの時にだけ、選択済みの情報を表示させる）
		this.setHoleButtons(this.isManualMode, false)
		// Setting isChecked fires switchCheckedChangeListner when the value differs from the
		// switch's current state, which then runs its animated show or hide steps as well.
		this.swMode.isChecked = this.isManualMode
		// Manual mode shows the saved hole's note and mark; null as the earlier channel makes
		// setChannelMarkManual draw them.
		if (this.isManualMode) {
			this.setNote(this.harmonicas[this.selectedHarmonicaIndex], this.selectedChannel, false)
            this.setChannelMarkManual(null, this.selectedChannel, false)
        }
		else {
			// In auto mode nothing is shown until a note is played loud enough for pitchFunction
			// to find it.
			this.dismissNotesName(false)
            this.dismissStimmungMark(false)
            this.dismissChannelMarkAuto(this.selectedAutoChannel, false)
        }
	}

    /*
     * 基準ピッチの A440 からのオフセット（半音単位）を計算する
     */
	private fun calcReferencePitchOffset(referencePitch: Int): Float {
		// Exactly 440 returns 0 with no log computation.
		return if (referencePitch != 440)
			// log2((440/ref)^12) is 12 × log2(440/ref) semitones; a higher reference gives a
			// negative offset, for example -0.0785 at 442.
			log2((440.0 / referencePitch).pow(12.0)).toFloat()
		else
			0.0f
	}

	// -----------------------------------------------------------------------------------------------------------------
	// 音声ライブラリ（Puredata）とのやり取り
	// Communicating with Puredata
	// -----------------------------------------------------------------------------------------------------------------

	/*
     * Dispatched event firing from in Puredata patch
     * added by onResume() and removed by onPause()
     */
	private var listenerAmplitude: PdListener? = null
	/**
	 * Registered in addPdListener and removed in removePdListener; both must hold the same
	 * instances for removal to match.
	 */
	private var listenerPitch: PdListener? = null

	/**
	 * Forwards Pd float messages to the UI thread. The source name picks between the amplitude and
	 * pitch handlers, so one adapter class serves both registrations.
	 */
	inner class PdListenerAdapter : PdListener.Adapter() {
		val fragment = this@TunerFragment
		/**
		 * activity!! assumes the fragment is attached whenever Pd delivers a value; listeners
		 * exist only between onResume and onPause.
		 */
		override fun receiveFloat(source: String?, x: Float) {
			when (source) {
				"out_amps_tuner" ->
					this@TunerFragment.activity!!.runOnUiThread(this.amplitudeUiRunnable(x))
				"out_pitchs_tuner" ->
					this@TunerFragment.activity!!.runOnUiThread(this.pitchUiRunnable(x))
			}
		}

		private fun amplitudeUiRunnable(amp: Float): Runnable {
			return Runnable { this@TunerFragment.amplitudeFunction(amp) }
		}

		/**
		 * Target and offset are read when the event arrives, not when the runnable runs, so a
		 * target changed in between is not seen by this event.
		 */
		private fun pitchUiRunnable(pitch: Float): Runnable {
			val target = this@TunerFragment.targetMidiNo
			val offset = this@TunerFragment.refPitchOffset
			return Runnable { this@TunerFragment.pitchFunction(pitch, target.toFloat(), offset) }
		}
	}

	/**
	 * Sends a bang to metronome_start or metronome_stop and saves the matching playing flag.
	 */
	private fun sendPdMetronomeStart(v: Boolean) {
		if (v)
			PdBase.sendBang("metronome_start")
		else
			PdBase.sendBang("metronome_stop")
		// The flag is written even when no preferences can be opened, and in that case nothing is
		// saved.
		val spf = this.activity?.getSharedPreferences("key for BendingTrainer preferences", Context.MODE_PRIVATE)
		val editor = spf?.edit()
		editor?.putBoolean("metronome is playing", v)
		editor?.commit()
	}

	/**
	 * New adapter instances are created on every resume and replace the previous ones, which
	 * onPause has already removed.
	 */
	private fun addPdListener() {
		this.listenerPitch = this.PdListenerAdapter()
		this.listenerAmplitude = this.PdListenerAdapter()
		// With no dispatcher from the host, no listener is registered and the tuner gets no Pd
		// input.
		val dispatcher = this.tunerFragmentListener?.passPdUiDispatcherToTunerFragment()
		if (dispatcher != null)
			dispatcher.addListener("out_pitchs_tuner", this.listenerPitch)
		if (dispatcher != null)
			dispatcher.addListener("out_amps_tuner", this.listenerAmplitude)
	}

	/**
	 * Uses the instances stored by addPdListener, since removal matches the registered objects.
	 */
	private fun removePdListener() {
		val dispatcher = this.tunerFragmentListener?.passPdUiDispatcherToTunerFragment()
		if (dispatcher != null)
			dispatcher.removeListener("out_pitchs_tuner", this.listenerPitch)
		if (dispatcher != null)
			dispatcher.removeListener("out_amps_tuner", this.listenerAmplitude)
	}

	// Definition of Animation ///////////////////////////////////////////////////////////////////////////////////////////

	internal fun amplitudeFunction(amp: Float) {
		// The amplitude is averaged over 8 values; the stored result is also the loudness
		// threshold that pitchFunction checks against 60.
		this.amplitude = this.movingAverageAmp.average(amp)
		needleApprearing(this.amplitude)
	}

	/**
	 * Maps smoothed amplitude to needle alpha and animates from the previous alpha over 500 ms.
	 */
	private fun needleApprearing(amp: Float) {
		// Amplitudes at or below 60 give 0, 80 gives (80 - 60) / 40 = 0.5, and 100 or above gives
		// 1.
		var alphaa = (amp - 60f) / 40f
		if (alphaa < 0.0f) alphaa = 0.0f
		if (alphaa > 1.0f) alphaa = 1.0f
		val before = this@TunerFragment.alphaValue
		this@TunerFragment.alphaValue = alphaa
		// Each event starts a new animation from the last target, so frequent events keep the
		// needle fading toward the newest value.
		val animator = ValueAnimator.ofFloat(before, alphaa)
		animator.duration = 500
		animator.start()
		animator.addUpdateListener { this@TunerFragment.ivNeedle.alpha = animator.animatedValue as Float }
	}

	/**
	 * Called for every pitch value. The needle always moves; in auto mode this also identifies the
	 * played note and updates the note label, dot and hole marks.
	 */
	internal fun pitchFunction(p: Float, target: Float, offset: Float) {
		// The median result feeds both the needle average and the auto-mode note average, so both
		// see the same outlier-free pitch.
		val filteredMedian = this.movingMedianPitch.median(p)
		val filteredAverage = this.movingAveragePitch.average(filteredMedian)

        // Note recognition runs only in auto mode; manual mode keeps the note chosen by the user.
        if (! this.isManualMode) {
			// The loudness gate uses the smoothed amplitude from amplitudeFunction, which runs on
			// its own events.
			val isOverThreshold = this@TunerFragment.amplitude > 60
            if (isOverThreshold) {
				// midiNo変更監視アルゴリズム（Serialパターン）
                val filteredMedian2 = this.movingAverageAutoPitch.average(filteredMedian) + offset
                // Math.round picks the nearest note number, so 60.4 gives 60 and 60.6 gives 61.
                val midiNo = this.movingSerialNoteName.serial(Math.round(filteredMedian2))
                this@TunerFragment.setNoteName(midiNo, true)
                // The dot and marks are redrawn only when the note changes, so a held note does
                // not restart their animations.
                if (this.oldMidiNo != midiNo) {
                    // A note with no hole on this harmonica gives null, and then the dot and marks
                    // are hidden.
                    val channel = this.harmonicas[this.selectedHarmonicaIndex].channel(midiNo)
                    if (channel != null) {
                        this@TunerFragment.setStimmungMark(channel, this.dotStimmung, true)
                        this@TunerFragment.setChannelMarkAuto(this.selectedAutoChannel, channel)
                    }
                    else {
                        this@TunerFragment.dismissStimmungMark(true)
                        this@TunerFragment.dismissChannelMarkAuto(this.selectedAutoChannel, true)
                    }
                    // These are updated after drawing because the mark methods need the earlier
                    // channel as their starting point.
                    this.oldMidiNo = midiNo
                    this.selectedAutoChannel = channel
                }
            }
            else {
                // Fade out only when something was shown; otherwise clear at once, which also
                // covers the first quiet event after entering auto mode.
                if (this.oldMidiNo != -1) {
                    this@TunerFragment.dismissNotesName(true)
                    this@TunerFragment.dismissStimmungMark(true)
                    this@TunerFragment.dismissChannelMarkAuto(this.selectedAutoChannel, true)
                }
                else {
                    this@TunerFragment.dismissNotesName(false)
                    this@TunerFragment.dismissStimmungMark(false)
                    this@TunerFragment.dismissChannelMarkAuto(this.selectedAutoChannel, false)
                }
                // -1 makes the next loud note count as a change, even if it is the same note as
                // before.
                this.oldMidiNo = -1
                this.selectedAutoChannel = null
            }
        }
        // The needle uses the target captured when the event arrived, which in auto mode can be
        // the previous recognised note.
        needleMoving(filteredAverage, target, offset)
	}

	/**
	 * Moves the needle by the pitch error in semitones, scaled by gaugeWidth, animating from the
	 * previous position over 500 ms.
	 */
	private fun needleMoving(pitch: Float, target: Float, offset: Float) {
		// Example: pitch 60.3, offset 0 and target 60 give 0.3, so the needle ends 0.3 ×
		// gaugeWidth to the right of centre.
		var xRatee = pitch + offset - target
		if (xRatee < -0.5f) xRatee = -0.5f
		if (xRatee > 0.5f) xRatee = 0.5f

		// Errors are clamped to half a semitone each way, so the needle never leaves the gauge.
		val before = this@TunerFragment.xRate
		this@TunerFragment.xRate = xRatee

		val animator = ValueAnimator.ofFloat(before, xRatee)
        animator.duration = 500
        animator.start()

		// translationX is recomputed from gaugeWidth on every frame, so a width change during
		// layout is followed.
		animator.addUpdateListener { this@TunerFragment.ivNeedle.translationX = this@TunerFragment.gaugeWidth * animator.animatedValue as Float }
	}

	// ----------------------------------------------------------------------------------------------------
	// Inner classes
	// ----------------------------------------------------------------------------------------------------

	private inner class spinnerItemSelectedListener : AdapterView.OnItemSelectedListener {
		/**
		 * Set in onResume rather than onCreateView, so the spinner's first layout does not
		 * overwrite the restored choice.
		 */
		override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
			when(parent?.id) {
				R.id.tuner_harmonica_name -> {
					// The position is used directly as the index into harmonicas, which relies on
					// the adapter being built from that list in the same order.
					this@TunerFragment.selectedHarmonicaIndex = position
					this@TunerFragment.setHarmonica(this@TunerFragment.harmonicas[this@TunerFragment.selectedHarmonicaIndex].keyId)
                    // The whole screen is redrawn because the note for the current hole depends on
                    // the harmonica.
                    this@TunerFragment.screenItemSettings()
				}
			}
		}
		override fun onNothingSelected(parent: AdapterView<*>?) { }
	}

	/**
	 * A single click handler for all twenty hole buttons and the settings button, told apart by
	 * view id.
	 */
	private inner class buttonClickListner : View.OnClickListener {

        override fun onClick(v: View?) {
			// Unmatched ids are ignored.
			when(v?.id) {
				R.id.tuner_button_channel_blow_0 -> this.setHoleNumber(Channel(0, Breath.BLOW))
				R.id.tuner_button_channel_blow_1 -> this.setHoleNumber(Channel(1, Breath.BLOW))
				R.id.tuner_button_channel_blow_2 -> this.setHoleNumber(Channel(2, Breath.BLOW))
				R.id.tuner_button_channel_blow_3 -> this.setHoleNumber(Channel(3, Breath.BLOW))
				R.id.tuner_button_channel_blow_4 -> this.setHoleNumber(Channel(4, Breath.BLOW))
				R.id.tuner_button_channel_blow_5 -> this.setHoleNumber(Channel(5, Breath.BLOW))
				R.id.tuner_button_channel_blow_6 -> this.setHoleNumber(Channel(6, Breath.BLOW))
				R.id.tuner_button_channel_blow_7 -> this.setHoleNumber(Channel(7, Breath.BLOW))
				R.id.tuner_button_channel_blow_8 -> this.setHoleNumber(Channel(8, Breath.BLOW))
				R.id.tuner_button_channel_blow_9 -> this.setHoleNumber(Channel(9, Breath.BLOW))

				R.id.tuner_button_channel_draw_0 -> this.setHoleNumber(Channel(0, Breath.DRAW))
				R.id.tuner_button_channel_draw_1 -> this.setHoleNumber(Channel(1, Breath.DRAW))
				R.id.tuner_button_channel_draw_2 -> this.setHoleNumber(Channel(2, Breath.DRAW))
				R.id.tuner_button_channel_draw_3 -> this.setHoleNumber(Channel(3, Breath.DRAW))
				R.id.tuner_button_channel_draw_4 -> this.setHoleNumber(Channel(4, Breath.DRAW))
				R.id.tuner_button_channel_draw_5 -> this.setHoleNumber(Channel(5, Breath.DRAW))
				R.id.tuner_button_channel_draw_6 -> this.setHoleNumber(Channel(6, Breath.DRAW))
				R.id.tuner_button_channel_draw_7 -> this.setHoleNumber(Channel(7, Breath.DRAW))
				R.id.tuner_button_channel_draw_8 -> this.setHoleNumber(Channel(8, Breath.DRAW))
				R.id.tuner_button_channel_draw_9 -> this.setHoleNumber(Channel(9, Breath.DRAW))

				// Opens the tuner settings screen; changes made there are read back in onResume.
				R.id.tuner_button_settings -> {
					val intent = Intent(this@TunerFragment.activity?.applicationContext, ActivitySettingsTuner::class.java)
					this@TunerFragment.startActivity(intent)
				}
			}
		}

		/**
		 * Selects a hole in manual mode.
		 */
		private fun setHoleNumber(channel: Channel) {
            // The order matters: the note and dot are set for the new channel first.
            setNote(this@TunerFragment.harmonicas[this@TunerFragment.selectedHarmonicaIndex], channel, true)
            // This reads the old selectedChannel as the starting point, so it must run before
            // setPreference replaces it.
            setChannelMarkManual(this@TunerFragment.selectedChannel, channel, true)
            setStimmungMark(channel, this@TunerFragment.dotStimmung, true)
            // Saving last also moves selectedChannel to the new channel for the next tap.
            setPreference(channel)
		}
	}

	/**
	 * The checked state means manual mode; each change shows or hides the manual display, then
	 * updates the buttons and saves the mode.
	 */
	private inner class switchCheckedChangeListner : CompoundButton.OnCheckedChangeListener {
		override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
			when(buttonView?.id) {
				R.id.tuner_switch_mode -> {
                    // Entering manual mode restores the saved hole, with null forcing its mark to
                    // be drawn.
                    if (isChecked) {
						setNote(this@TunerFragment.harmonicas[this@TunerFragment.selectedHarmonicaIndex],
								this@TunerFragment.selectedChannel, true)
						setStimmungMark(this@TunerFragment.selectedChannel, this@TunerFragment.dotStimmung, true)
						setChannelMarkManual(null, this@TunerFragment.selectedChannel, true)
                    }
                    else {
						dismissNotesName(true)
						dismissStimmungMark(true)
						dismissChannelMarkAuto(this@TunerFragment.selectedAutoChannel, true)
                    }
                    // Buttons become usable only in manual mode; saving the mode also changes
                    // isManualMode, which pitchFunction checks on every pitch event.
                    setHoleButtons(isChecked, true)
                    setPreference(isChecked)
				}
            }
		}
	}
	
}
