/*
 * Lets the tuner fragment obtain a Pure Data UI dispatcher, possibly null.
 */
package jp.elvirex.android.music.bendingtrainer.ui.tuner

import org.puredata.android.utils.PdUiDispatcher

interface TunerFragmentListener {

    fun passPdUiDispatcherToTunerFragment(): PdUiDispatcher?
}
