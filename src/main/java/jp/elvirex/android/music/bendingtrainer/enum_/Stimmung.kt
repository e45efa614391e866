/*
 * Lists the tuning systems on offer. Each entry reads two strings from the Android Resources the
 * caller passes in: a name from label and a display name from displayLabel. The entries hold no
 * context of their own, so every lookup needs a Resources object.
 */
package jp.elvirex.android.music.bendingtrainer.enum_

import android.content.res.Resources

import jp.elvirex.android.music.bendingtrainer.R

/**
 * 音楽音の合わせ方を表す。平均律とか純正律とか
 */
enum class Stimmung(val value: Int) {
    TEMPERAMENT_EQUAL(0x0000) {
        override fun label(resources: Resources): String {
            return resources.getString(R.string.stummung_name_temperament_equal)
        }

        override fun displayLabel(resources: Resources): String {
            return resources.getString(R.string.stummung_display_name_temperament_equal)
        }
    },
    JUSTiNTONATION_MAJOR(0x0001) {
        override fun label(resources: Resources): String {
            return resources.getString(R.string.stummung_name_just_intonation_major)
        }

        override fun displayLabel(resources: Resources): String {
            return resources.getString(R.string.stummung_display_name_just_intonation_major)
        }
    },
    MARINEBAND(0x0002) {
        override fun label(resources: Resources): String {
            return resources.getString(R.string.stummung_name_marineband)
        }

        override fun displayLabel(resources: Resources): String {
            return resources.getString(R.string.stummung_display_name_marineband)
        }
    };

    abstract fun label(resources: Resources): String
    abstract fun displayLabel(resources: Resources): String

    companion object {

        /**
         * Codes other than 0 to 2 fall back to JUSTiNTONATION_MAJOR rather than to the first
         * entry, so an unknown code selects that tuning, not TEMPERAMENT_EQUAL.
         */
        fun getStimmung(v: Int): Stimmung {
            return Stimmung.values().firstOrNull { it.value == v } ?: Stimmung.JUSTiNTONATION_MAJOR
        }
    }
}
