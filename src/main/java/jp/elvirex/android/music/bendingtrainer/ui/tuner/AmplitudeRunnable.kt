/*
 * Hands one amplitude reading x to the fragment's amplitudeFunction whenever this is run.
 */
package jp.elvirex.android.music.bendingtrainer.ui.tuner

internal class AmplitudeRunnable(val adapter: TunerFragment.PdListenerAdapter, val x: Float) : Runnable {
    override fun run() {
        adapter.fragment.amplitudeFunction(x)
    }
}
