package jp.elvirex.android.music.bendingtrainer.model.ecf

/**
 * 平面上の矩形
 * @param x 左端のX座標
 * @param y 上端のY座標
 * @param width 幅
 * @param height 高さ
 */
class ECFRect(val x: Float, val y: Float, val width: Float, val height: Float)
