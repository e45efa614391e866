package jp.elvirex.android.music.bendingtrainer.ui.half

import org.puredata.android.utils.PdUiDispatcher

/**
 * HalfFragmentのインターフェース
 */
interface HalfFragmentListener {
  /**
   * HalfFragmentにPdUiDispatcherを渡す
   */
  fun passPdUiDispatcherToHalfFragment(): PdUiDispatcher?
}
