/*
 * Keeps the last arraySize inputs in a table sorted by value, with each slot tagged by its age.
 * Each call drops the oldest entry, insertion-sorts the new value into the freed last slot and
 * returns the middle slot. The starting zeros count as inputs until they are pushed out.
 */
package jp.elvirex.android.music.bendingtrainer.model

/**
 * 中央値のフィルタ
 * @param arraySize 中央値をとるデータの個数
 */
class MovingMedian(val arraySize: Int) {
  private val medPos = arraySize / 2 // 中央値の配列内位置
  private val tblValue = Array(arraySize) { 0f } // 履歴テーブル（値の小さいものが前にくる）
  private val tblIndex = Array(arraySize) { it } // 履歴テーブルの各値の新しさ（0が最も古い）

  /**
   * 新たなデータを含めた中央値を出力する
   * @param newValue 次の入力データ
   */
  fun median(newValue: Float): Float {
    var compFlag = false

    // 新しさのインデックスを手繰って、履歴テーブルから最も古い値を消す
    for (i in 0..(arraySize - 1)) {
      if (!compFlag) {
        if (tblIndex[i] != 0) {
          tblIndex[i]--
        } else {
          compFlag = true
        }
      } else {
        // After the oldest entry, slide each slot left to close its gap and age it by one, so the
        // last slot ends up free.
        tblValue[i - 1] = tblValue[i]
        tblIndex[i - 1] = tblIndex[i] - 1
      }
    }

    // 新しい値を入れる位置を探す。大きい値を後ろへずらしながら、見つかった位置に挿入する
    for (i in (arraySize - 1 - 1) downTo 0) {
      if (tblValue[i] <= newValue) {
        tblValue[i + 1] = newValue
        // Age arraySize-1 marks the newest. For example, with size 3 starting from zeros,
        // median(5) leaves [0,0,5] and returns 0.
        tblIndex[i + 1] = arraySize - 1
        break
      } else {
        tblValue[i + 1] = tblValue[i]
        tblIndex[i + 1] = tblIndex[i]
        if (i <= 0) {
          tblValue[0] = newValue
          tblIndex[0] = arraySize - 1
        }
      }
    }

    // 中央値を返す
    return tblValue[medPos]
  }

  /**
   * 状態をリセットする
   */
  fun resetTable() {
    for (i in 0..(tblValue.size - 1)) {
      tblValue[i] = 0f
    }
    for (i in 0..(tblIndex.size - 1)) {
      tblIndex[i] = i
    }
  }
}
