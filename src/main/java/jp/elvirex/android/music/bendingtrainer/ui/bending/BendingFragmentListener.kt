package jp.elvirex.android.music.bendingtrainer.ui.bending

import org.puredata.android.utils.PdUiDispatcher

/**
 * BendingFragmentのインターフェース
 */
interface BendingFragmentListener {
  /**
   * BendingFragmentにPdUiDispatcherを渡す
   */
  fun passPdUiDispatcherToBendingFragment(): PdUiDispatcher?
}
