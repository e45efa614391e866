/*
 * Maps integer codes to blow or draw, returning BLOW for any unknown code.
 */
package jp.elvirex.android.music.bendingtrainer.enum_

enum class Breath(val value: Int) {
    BLOW(0x0000),
    DRAW(0x0001);

    companion object {

        fun getBreath(v: Int): Breath {
            return Breath.values().firstOrNull { it.value == v } ?: Breath.BLOW
        }
    }
}
