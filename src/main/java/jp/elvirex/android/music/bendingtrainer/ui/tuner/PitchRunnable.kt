/*
 * Hands one pitch reading x to the fragment's pitchFunction, together with the target note and
 * reference offset.
 */
package jp.elvirex.android.music.bendingtrainer.ui.tuner

internal class PitchRunnable(val adapter: TunerFragment.PdListenerAdapter, val x: Float) : Runnable {
    override fun run() {
        // Target and offset are read when run, not when this was built.
        adapter.fragment.pitchFunction(x, adapter.fragment.targetMidiNo.toFloat(), adapter.fragment.refPitchOffset)
    }
}
