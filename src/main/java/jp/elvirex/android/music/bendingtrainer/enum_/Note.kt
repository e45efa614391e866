/*
 * Names the twelve pitch classes of an octave, numbered 0 to 11 from C. Each has a label that
 * spells the black keys as both sharp and flat. getNote turns a MIDI note number into one of these
 * entries.
 */
package jp.elvirex.android.music.bendingtrainer.enum_

/**
 * ドレミ、ABCを表す
 */
enum class Note(val value: Int) {
    C(0x0000) {
        override fun label(): String {
            return "C"
        }
    },
    DES(0x0001) {
        override fun label(): String {
            return "C#/D♭"
        }
    },
    D(0x0002) {
        override fun label(): String {
            return "D"
        }
    },
    ES(0x0003) {
        override fun label(): String {
            return "D#/E♭"
        }
    },
    E(0x0004) {
        override fun label(): String {
            return "E"
        }
    },
    F(0x0005) {
        override fun label(): String {
            return "F"
        }
    },
    GES(0x0006) {
        override fun label(): String {
            return "F#/G♭"
        }
    },
    G(0x0007) {
        override fun label(): String {
            return "G"
        }
    },
    AES(0x0008) {
        override fun label(): String {
            return "G#/A♭"
        }
    },
    A(0x0009) {
        override fun label(): String {
            return "A"
        }
    },
    B(0x00a) {
        override fun label(): String {
            return "A#/B♭"
        }
    },
    H(0x00b) {
        override fun label(): String {
            return "B(H)"
        }
    };

    abstract fun label(): String

    companion object {

        /**
         * Takes the remainder by 12, so 60 and 72 both give C and 70 gives the entry B. A negative
         * number leaves a negative remainder that matches nothing, so it falls back to C.
         */
        fun getNote(midiNo: Int): Note {
            val noValue = midiNo % 12
            return Note.values().firstOrNull { it.value == noValue } ?: Note.C
        }
    }
}
