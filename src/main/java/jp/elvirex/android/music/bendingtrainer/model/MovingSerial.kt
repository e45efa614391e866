/*
 * Debounces an integer stream. The output switches to a value only once it has repeated more than
 * threshold times in a row, and otherwise the last accepted value is returned again.
 */
package jp.elvirex.android.music.bendingtrainer.model

/**
 * thresholdを超えて連続した値だけを出力し、それ以外をフィルタリングするフィルタ
 * @param threshold 連続して通す回数
 */
class MovingSerial(val threshold: Int) {
  private var prevValue = 0 // 前の入力値
  private var count = 0 // 連続している数（0スタート）
  private var retValue = 0 // 返値

  /**
   * thresholdを超えて連続していたらそのときの値を出力し、そうでないときは前回の出力値を出力する
   * @param newValue 次の入力値
   */
  fun serial(newValue: Int): Int {
    if (newValue == prevValue) {
      // With threshold 2, a new value is first output on its fourth arrival in a row, when count
      // reaches 3.
      if (++count > threshold) { // countがthresholdを超えたとき
        retValue = newValue
      }
    } else {
      count = 0
      prevValue = newValue
    }

    return retValue
  }

  /**
   * 状態をリセットする
   */
  fun reset() {
    retValue = 0
    prevValue = 0
    count = 0
  }
}
