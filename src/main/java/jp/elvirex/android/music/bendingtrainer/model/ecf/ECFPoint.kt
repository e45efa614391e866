package jp.elvirex.android.music.bendingtrainer.model.ecf

/**
 * 平面上の座標点
 * @param x X座標
 * @param y Y座標
 */
class ECFPoint(var x: Float = 0f, var y: Float = 0f) {

  /**
   * x - yのまま左90度回転させたECFPoint（元のECFPointも不変）
   */
  fun rotateLeft90(baseWidth: Float): ECFPoint =
    ECFPoint(y, baseWidth - x)

  /**
   * x - yのまま右90度回転させたECFPoint（元のECFPointも不変）
   */
  fun rotateRight90(baseWidth: Float): ECFPoint =
    ECFPoint(baseWidth - y, x)
}
