/*
 * Gives the five tab pages integer codes 0 through 4, in declaration order.
 */
package jp.elvirex.android.music.bendingtrainer.enum_

enum class TabPage(val value: Int) {
    BENDING_TRAINER(0x0000),
    OVER_BENDING_TRAINER(0x0001),
    HALF_VALVED_BENDING_TRAINER(0x0002),
    TUNER(0x0003),
    KEYBOARD(0x0004)
}
