package jp.elvirex.android.music.bendingtrainer.ui.over

import org.puredata.android.utils.PdUiDispatcher

/**
 * Over FragmentのListener
 */
interface OverFragmentListener {
  /**
   * OverFragmentにPdUiDispatcherを渡す
   */
  fun passPdUiDispatcherToOverFragment(): PdUiDispatcher?
}
