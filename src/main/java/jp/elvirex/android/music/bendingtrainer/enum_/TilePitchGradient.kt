/*
 * Codes which parts of a keyboard tile, if any, bend its pitch.
 */
package jp.elvirex.android.music.bendingtrainer.enum_

enum class TilePitchGradient(val value: Int) {
    PLANE(0x0000),  // 音が変わらない
    TOP(0x0001),  // 上部でピッチが変化する
    BOTTOM(0x0002), // 下部でピッチが変化する
    BOTH(0x0003);   // 上部・下部の2か所でピッチが変化する

}
