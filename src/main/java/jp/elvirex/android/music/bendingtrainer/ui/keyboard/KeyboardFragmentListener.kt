package jp.elvirex.android.music.bendingtrainer.ui.keyboard

import org.puredata.android.utils.PdUiDispatcher

/**
 * KeyboardFragmentのインターフェース
 */
interface KeyboardFragmentListener {
  /**
   * KeyboardFragmentにPdUiDispatcherを渡す
   */
  fun passPdUiDispatcherToKeyboardFragment(): PdUiDispatcher?
}
