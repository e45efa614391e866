/*
 * Lays out one tile of an on-screen keyboard and turns a tap inside it into a fractional MIDI note
 * number. The init block derives the rectangle, hit ranges and gradient thresholds once; getMidiNo
 * then reads those fields and midiNoRage. Depending on gradient, the top and bottom quarters slide
 * toward an end of the range while the middle half returns its midpoint. Blow tiles rise in pitch
 * from top to bottom and draw tiles fall.
 */
package jp.elvirex.android.music.bendingtrainer.model

import jp.elvirex.android.music.bendingtrainer.enum_.Breath
import jp.elvirex.android.music.bendingtrainer.enum_.TilePitchGradient
import jp.elvirex.android.music.bendingtrainer.model.ecf.ECFPoint
import jp.elvirex.android.music.bendingtrainer.model.ecf.ECFRect

class KeyboardTile(
        val keyboardWidth: Float,  // キーボード全体の幅
        val keyboardHeight: Float, // キーボード全体の高さ
        var midiNoRage: ClosedRange<Double>, // このタイルが表現するMIDI Noの範囲
        val channel: Channel, // 対応するホールと吹き/吸い
        val level: Int, // ベンドの段階
        val gradient: TilePitchGradient) {

    /**
     * Height of the label strip between blow and draw rows, as a fixed fraction of the keyboard
     * height; it must stay above init, which reads it.
     */
    val labelHeight = keyboardHeight * 0.09677419f
    var rect: ECFRect
    var rangeX: ClosedRange<Float>
    var rangeY: ClosedRange<Float>
    var gradintHeight: Float
    var thresholdUpper: Float
    var thresholdLower: Float

    init {

        // holeNo picks the column, so holeNo from 0 to 9 keeps the tile inside the width.
        val widthTile = keyboardWidth / 10.0f // 10個タイルを表示したい
        // For example, a 1000 by 620 keyboard gives a 60 label and tiles 100 wide and 80 tall; the
        // vertical offsets below step by widthTile.
        val heightTile = (keyboardHeight - labelHeight) / 7.0f

        // 横位置を計算する
        val left = widthTile * channel.holeNo

        // 縦位置を計算する。吹きはラベルの上、吸いはラベルの下に段を並べる
        val top = when (channel.breath) {
            // Level 0 sits two widths down and level 2 at the top; in the example, blow level 1
            // starts at y 100.
            Breath.BLOW ->
                widthTile * (2 - level) // 0,1,2
            // Draw rows start below three widths plus the label and descend with level; draw level
            // 0 starts at y 360.
            Breath.DRAW ->
                widthTile * 3 + labelHeight + level * widthTile // 3,4,5
        }

        // タイルの配置矩形を作成する
        rect = ECFRect(left, top, widthTile, heightTile)

        // タイルの座標の範囲を算出する。この範囲の中のタップを判定対象とする
        rangeX = rect.x..rect.x + rect.width
        // Both ranges are closed, so a point on an edge shared with a neighbour lies in both;
        // reassigning rect later does not move them.
        rangeY = rect.y..rect.y + rect.height

        // グラデーション情報を作成する
        gradintHeight = rect.height / 4.0f
        // The bands are quarters: an 80-high tile bends for y below 20 and y from 60.
        thresholdUpper = gradintHeight * 1
        thresholdLower = gradintHeight * 3
    }

    /**
     * 与えられたポイントからこのタイルの音高を算出する
     * @param point 座標
     * @return このタイルが表すMIDIノートNO。該当しない場合はnull
     */
    fun getMidiNo(point: ECFPoint): Double? {

        // A point outside either range skips every branch and returns null.
        if (rangeX.contains(point.x) && rangeY.contains(point.y)) {

            val y = point.y - rect.y // タップした座標からこのタイルのY座標を得る

            // このタイルの標準のピッチ
            val centerPitch = (midiNoRage.start + midiNoRage.endInclusive) / 2.0

            return when (channel.breath) {

                // 吹き穴のとき
                Breath.BLOW -> {

                    when (gradient) {
                        // グラデーションなし
                        // 平行グラデーション：中央のピッチを返す
                        TilePitchGradient.PLANE -> {
                            centerPitch
                        }
                        // 上部グラデーション：上部のY座標がレンジの最小値のピッチ、中央がレンジの中心
                        TilePitchGradient.TOP -> {
                            if (y < thresholdUpper)
                                // Rises linearly from start at y 0 to centerPitch at the band
                                // edge; with range 59 to 61 and band 20, y 10 gives 59.5.
                                midiNoRage.start + (centerPitch - midiNoRage.start) * (y / gradintHeight)
                            else
                                centerPitch
                        }
                        // 下部グラデーション：下部のY座標がレンジの最大値のピッチ、中央がレンジの中心
                        TilePitchGradient.BOTTOM -> {
                            if (y >= thresholdLower)
                                // Rises from centerPitch at thresholdLower to endInclusive at the
                                // bottom; y 70 gives 60.5.
                                centerPitch + (midiNoRage.endInclusive - centerPitch) * ((y - thresholdLower) / gradintHeight)
                            else
                                centerPitch
                        }
                        // 上下2カ所グラデーション：上下のそれぞれのY座標がレンジの両端を表す。中央がレンジの中心
                        TilePitchGradient.BOTH -> {
                            // At each threshold the formula already equals centerPitch, so the
                            // closed ranges cause no jump.
                            if (y in 0.0f..thresholdUpper)
                                midiNoRage.start + (centerPitch - midiNoRage.start) * (y / gradintHeight)
                            else if (y in thresholdLower..rect.height)
                                centerPitch + (midiNoRage.endInclusive - centerPitch) * ((y - thresholdLower) / gradintHeight)
                            else
                                centerPitch
                        }
                    }
                }

                // 吸い込み穴のとき
                Breath.DRAW -> {

                    when (gradient) {
                        // グラデーションなし
                        // 平行グラデーション：中央のピッチを返す
                        TilePitchGradient.PLANE -> {
                            centerPitch
                        }

                        // 上部グラデーション：上部のY座標がレンジの最大値のピッチ、中央がレンジの中心
                        TilePitchGradient.TOP -> {
                            if (y < thresholdUpper)
                                // Mirrors the blow case, falling from endInclusive to centerPitch;
                                // y 10 gives 60.5.
                                midiNoRage.endInclusive - (midiNoRage.endInclusive - centerPitch) * (y / gradintHeight)
                            else
                                centerPitch
                        }

                        // 下部グラデーション：下部のY座標がレンジの最小値のピッチ、中央がレンジの中心
                        TilePitchGradient.BOTTOM -> {
                            if (y >= thresholdLower)
                                // Falls from centerPitch to start at the bottom edge; y 70 gives
                                // 59.5.
                                centerPitch - (centerPitch - midiNoRage.start) * ((y - thresholdLower) / gradintHeight)
                            else
                                centerPitch
                        }

                        // 上下2カ所グラデーション：上下のそれぞれのY座標がレンジの両端を表す。中央がレンジの中心
                        TilePitchGradient.BOTH -> {
                            if (y in 0.0f..thresholdUpper)
                                midiNoRage.endInclusive - (midiNoRage.endInclusive - centerPitch) * (y / gradintHeight)
                            else if (y in thresholdLower..rect.height)
                                centerPitch - (centerPitch - midiNoRage.start) * ((y - thresholdLower) / gradintHeight)
                            else
                                centerPitch
                        }
                    }
                }
            }
        }
        return null
    }
}
