/*
 * Models a ten-hole harmonica by the MIDI note numbers of its blow and draw reeds, and turns
 * pitches into holes, note images and keyboard positions. The companion object holds shared lookup
 * tables keyed by tuning and hole number 0 to 9: per-reed offsets, gauge image resources and label
 * alpha lists. Instance methods map a pitch to the channel that a bend or an over-note is played
 * on, or map an exact MIDI number to its channel. setupTileRanges must run before getMidiNo or
 * getIndicatorPosition can find anything. It fills tiles with pitch ranges, and both methods
 * depend on that list order because the first matching tile wins.
 */
package jp.elvirex.android.music.bendingtrainer.model

import jp.elvirex.android.music.bendingtrainer.R
import jp.elvirex.android.music.bendingtrainer.common.Utilities
import jp.elvirex.android.music.bendingtrainer.enum_.Breath
import jp.elvirex.android.music.bendingtrainer.enum_.Stimmung
import jp.elvirex.android.music.bendingtrainer.enum_.TilePitchGradient
import jp.elvirex.android.music.bendingtrainer.model.ecf.ECFPoint

/**
 * The defaults describe a C harmonica, and list index i is hole i. Each list needs at least ten
 * entries, because the methods below read indices up to 9 without checking the size.
 */
open class Harmonica(
    var keyId: Int = 0,
    var sortKey: Int = 0,
    var name: String = "Major C",
    val midiNoBlow: ArrayList<Int> = arrayListOf(60, 64, 67, 72, 76, 79, 84, 88, 91, 96), // C regular
    val midiNoDraw: ArrayList<Int> = arrayListOf(62, 67, 71, 74, 77, 81, 83, 86, 89, 93) // C regular
) {
    companion object {
        /**
         * Returns the offset a tuning gives one reed, chosen by tuning, then breath, then hole;
         * equal temperament always gives 0. Blow values repeat every three holes, and holes 0, 3,
         * 6 and 9 stay at 0. Draw values are shared by holes 0/3/7, 2/6, 4/8 and 5/9. A hole
         * outside 0 to 9 reaches else and gets 0. The when over stimmung has no else, so it must
         * name every Stimmung constant.
         */
        fun gap(channel: Channel, stimmung: Stimmung): Float {
            return when (stimmung) {
                Stimmung.JUSTiNTONATION_MAJOR -> {
                    when (channel.breath) {
                        Breath.BLOW -> {
                            when (channel.holeNo) {
                                // holeNo
                                0 -> 0.0f // メジャーコード
                                1 -> -13.7f // メジャーコード
                                2 -> +2.0f // メジャーコード
                                3 -> 0.0f // メジャーコード
                                4 -> -13.7f // メジャーコード
                                5 -> +2.0f // メジャーコード
                                6 -> 0.0f // メジャーコード
                                7 -> -13.7f // メジャーコード
                                8 -> +2.0f // メジャーコード
                                9 -> 0.0f // メジャーコード
                                else -> 0.0f
                            }
                        }
                        Breath.DRAW -> {
                            when (channel.holeNo) {
                                // holeNo
                                0 -> +3.9f // メジャーコード
                                1 -> +2.0f // メジャーコード
                                2 -> -11.7f // メジャーコード
                                3 -> +3.9f // メジャーコード
                                4 -> -2.0f // メジャーコード
                                5 -> -15.6f // メジャーコード
                                6 -> -11.7f // メジャーコード
                                7 -> +3.9f // メジャーコード
                                8 -> -2.0f // メジャーコード
                                9 -> -15.6f // メジャーコード
                                else -> 0.0f
                            }
                        }
                    }
                }
                // Same layout as the major table with different numbers; for example, draw hole 4
                // gives -12.0 here against -2.0 above.
                Stimmung.MARINEBAND -> {
                    when (channel.breath) {
                        Breath.BLOW -> {
                            when (channel.holeNo) {
                                // holeNo
                                0 -> 0.0f // メジャーコード
                                1 -> -12.0f // メジャーコード
                                2 -> +1.0f // メジャーコード
                                3 -> 0.0f // メジャーコード
                                4 -> -12.0f // メジャーコード
                                5 -> +1.0f // メジャーコード
                                6 -> 0.0f // メジャーコード
                                7 -> -12.0f // メジャーコード
                                8 -> +1.0f // メジャーコード
                                9 -> 0.0f // メジャーコード
                                else -> 0.0f
                            }
                        }
                        Breath.DRAW -> {
                            when (channel.holeNo) {
                                // holeNo
                                0 -> +2.0f // メジャーコード
                                1 -> +1.0f // メジャーコード
                                2 -> -11.0f // メジャーコード
                                3 -> +2.0f // メジャーコード
                                4 -> -12.0f // メジャーコード
                                5 -> +3.0f // メジャーコード
                                6 -> -11.0f // メジャーコード
                                7 -> +2.0f // メジャーコード
                                8 -> -12.0f // メジャーコード
                                9 -> +3.0f // メジャーコード
                                else -> 0.0f
                            }
                        }
                    }
                }
                // No per-reed offset in equal temperament, whatever the hole or breath.
                Stimmung.TEMPERAMENT_EQUAL -> 0.0f
            }
        }

        /**
         * Alpha levels used by the two label builders below: hidden, fully shown, and dimmed to
         * 0.3.
         */
        val ALPHA_OFF = 0.0f
        val ALPHA_ON = 1.0f
        val ALPHA_HALF = 0.3f

        /**
         * Picks the drawable for one hole's bending gauge under a tuning. Equal temperament shares
         * one image between holes 1 and 9 and another between holes 4 and 6, and sends holes 0, 3,
         * 5, 7 and 8 to the _0 image. The other two tunings have their own image for holes 1, 2
         * and 4 to 9, and use _0 for holes 0 and 3. In every tuning, an out-of-range number also
         * reaches the else branch.
         */
        fun bendingGaugeImage(stimmung: Stimmung, holeNo: Int): Int {
            return when (stimmung) {
                Stimmung.TEMPERAMENT_EQUAL -> {
                    when (holeNo) {
                        1, 9 -> R.drawable.gauge_equal_temperament_1
                        2 -> R.drawable.gauge_equal_temperament_2
                        4, 6 -> R.drawable.gauge_equal_temperament_4
                        else -> R.drawable.gauge_equal_temperament_0
                    }
                }
                Stimmung.JUSTiNTONATION_MAJOR -> {
                    when (holeNo) {
                        1 -> R.drawable.gauge_just_intonation_1
                        2 -> R.drawable.gauge_just_intonation_2
                        4 -> R.drawable.gauge_just_intonation_4
                        5 -> R.drawable.gauge_just_intonation_5
                        6 -> R.drawable.gauge_just_intonation_6
                        7 -> R.drawable.gauge_just_intonation_7
                        8 -> R.drawable.gauge_just_intonation_8
                        9 -> R.drawable.gauge_just_intonation_9
                        else -> R.drawable.gauge_just_intonation_0
                    }
                }
                Stimmung.MARINEBAND -> {
                    when (holeNo) {
                        1 -> R.drawable.gauge_marine_band_1
                        2 -> R.drawable.gauge_marine_band_2
                        4 -> R.drawable.gauge_marine_band_4
                        5 -> R.drawable.gauge_marine_band_5
                        6 -> R.drawable.gauge_marine_band_6
                        7 -> R.drawable.gauge_marine_band_7
                        8 -> R.drawable.gauge_marine_band_8
                        9 -> R.drawable.gauge_marine_band_9
                        else -> R.drawable.gauge_marine_band_0
                    }
                }
            }
        }

        /**
         * Uses exactly the same hole grouping per tuning as bendingGaugeImage, but returns the
         * over_ resources.
         */
        fun overGaugeImage(stimmung: Stimmung, holeNo: Int): Int {
            return when (stimmung) {
                Stimmung.TEMPERAMENT_EQUAL -> {
                    when (holeNo) {
                        1, 9 -> R.drawable.over_gauge_equal_temperament_1
                        2 -> R.drawable.over_gauge_equal_temperament_2
                        4, 6 -> R.drawable.over_gauge_equal_temperament_4
                        else -> R.drawable.over_gauge_equal_temperament_0
                    }
                }
                Stimmung.JUSTiNTONATION_MAJOR -> {
                    when (holeNo) {
                        1 -> R.drawable.over_gauge_just_intonation_1
                        2 -> R.drawable.over_gauge_just_intonation_2
                        4 -> R.drawable.over_gauge_just_intonation_4
                        5 -> R.drawable.over_gauge_just_intonation_5
                        6 -> R.drawable.over_gauge_just_intonation_6
                        7 -> R.drawable.over_gauge_just_intonation_7
                        8 -> R.drawable.over_gauge_just_intonation_8
                        9 -> R.drawable.over_gauge_just_intonation_9
                        else -> R.drawable.over_gauge_just_intonation_0
                    }
                }
                Stimmung.MARINEBAND -> {
                    when (holeNo) {
                        1 -> R.drawable.over_gauge_marine_band_1
                        2 -> R.drawable.over_gauge_marine_band_2
                        4 -> R.drawable.over_gauge_marine_band_4
                        5 -> R.drawable.over_gauge_marine_band_5
                        6 -> R.drawable.over_gauge_marine_band_6
                        7 -> R.drawable.over_gauge_marine_band_7
                        8 -> R.drawable.over_gauge_marine_band_8
                        9 -> R.drawable.over_gauge_marine_band_9
                        else -> R.drawable.over_gauge_marine_band_0
                    }
                }
            }
        }

        /**
         * Builds four alpha values for the bending view, in the order of the inline comments;
         * entry 0 (the hole number) is always on. Hole 2 turns on all four entries, and holes 1
         * and 9 turn on blow and draw. Holes 0, 3, 5, 7 and 8 turn on only blow. Holes 4 and 6,
         * and any other number, match no branch, so only entry 0 stays on.
         */
        fun alphaDrawingLabels(holeNo: Int): ArrayList<Float> {
            var list: ArrayList<Float> = arrayListOf(ALPHA_OFF, ALPHA_OFF, ALPHA_OFF, ALPHA_OFF)
            list.set(0, ALPHA_ON) // Hole No.
            when (holeNo) {
                1, 9 -> {
                    list.set(1, ALPHA_ON) // Blow Label
                    list.set(2, ALPHA_ON) // Draw Label
                    list.set(3, ALPHA_OFF) // Over Blow Draw Label
                }
                2 -> {
                    list.set(1, ALPHA_ON) // Blow Label
                    list.set(2, ALPHA_ON) // Draw Label
                    list.set(3, ALPHA_ON) // Over Blow Draw Label
                }
                0, 3, 5, 7, 8 -> {
                    list.set(1, ALPHA_ON) // Blow Label
                    list.set(2, ALPHA_OFF) // Draw Label
                    list.set(3, ALPHA_OFF) // Over Blow Draw Label
                }
            }
            return list
        }


        /**
         * Six-entry version for the over view, where labels that are not in use are dimmed to
         * ALPHA_HALF instead of hidden. Each listed hole group turns exactly one of entries 2 to 5
         * fully on: 4 for holes 1 and 9, 5 for hole 2, 3 for holes 0, 3, 5, 7 and 8, and 2 (draw)
         * for holes 4 and 6. Unlike alphaDrawingLabels, it has an else branch, so an unknown hole
         * gets entries 1 to 5 all at half.
         */
        fun alphaDrawingLabelsOver(holeNo: Int): ArrayList<Float> {
            var list: ArrayList<Float> = arrayListOf(ALPHA_OFF, ALPHA_OFF, ALPHA_OFF, ALPHA_OFF, ALPHA_OFF, ALPHA_OFF)
            list.set(0, ALPHA_ON) // Hole No.
            when (holeNo) {
                1, 9 -> {
                    list.set(1, ALPHA_HALF) // Blow Label
                    list.set(2, ALPHA_HALF) // Draw Label
                    list.set(3, ALPHA_HALF) // Over Half Label
                    list.set(4, ALPHA_ON) // Over On Label
                    list.set(5, ALPHA_OFF) // Over All Label
                }
                2 -> {
                    list.set(1, ALPHA_HALF) // Blow Label
                    list.set(2, ALPHA_HALF) // Draw Label
                    list.set(3, ALPHA_HALF) // Over Half Label
                    list.set(4, ALPHA_HALF) // Over On Label
                    list.set(5, ALPHA_ON) // Over All Label
                }
                0, 3, 5, 7, 8 -> {
                    list.set(1, ALPHA_HALF) // Blow Label
                    list.set(2, ALPHA_HALF) // Draw Label
                    list.set(3, ALPHA_ON) // Over Half Label
                    list.set(4, ALPHA_OFF) // Over On Label
                    list.set(5, ALPHA_OFF) // Over All Label
                }
                4, 6 -> {
                    list.set(1, ALPHA_HALF) // Blow Label
                    list.set(2, ALPHA_ON) // Draw Label
                    list.set(3, ALPHA_OFF) // Over Half Label
                    list.set(4, ALPHA_OFF) // Over On Label
                    list.set(5, ALPHA_OFF) // Over All Label
                }
                else -> {
                    list.set(1, ALPHA_HALF) // Blow Label
                    list.set(2, ALPHA_HALF) // Draw Label
                    list.set(3, ALPHA_HALF) // Over Half Label
                    list.set(4, ALPHA_HALF) // Over On Label
                    list.set(5, ALPHA_HALF) // Over All Label
                }
            }
            return list
        }
    }

    /**
     * Pitch ranges for the keyboard, each tied to a channel and a row level. The list stays empty
     * until setupTileRanges replaces it, and code there and in getIndicatorPosition reads fixed
     * indices from it.
     */
    var tiles: MutableList<KeyboardTile> = ArrayList()

    /**
     * Finds the channel a bent note is played on. Holes 0 to 5 use draw reeds, and holes 6 to 9
     * use blow reeds. Each half-open window runs from a few semitones below the reed note, minus
     * 0.5, up to just under the note plus 0.5. The depths are 2, 4, 3, 2, 2, 3 for draw holes 0 to
     * 5 and 2, 3, 2, 4 for blow holes 6 to 9. Windows are tested from hole 0 upward, and the first
     * match wins.
     */
    open fun bendingTarget(pitch: Float): Channel? {
        // Example with the default C notes: hole 0 covers 59.5 up to 62.5. Hole 1 (draw 67) stops
        // at 67.2, and hole 2 starts at 71 - 3.8 = 67.2, so the two meet. Pitch 64.0 gives
        // Channel(1, DRAW), and the windows run without gaps from 59.5 to 96.5.
        if (midiNoDraw[0] - 2 - 0.5f <= pitch && pitch < midiNoDraw[0]
            + 0.5f
        ) {
            return Channel(0, Breath.DRAW)
        } else if (midiNoDraw[1] - 4 - 0.5f <= pitch && pitch < midiNoDraw[1]
            + 0.2f
        ) {
            return Channel(1, Breath.DRAW)
        } else if (midiNoDraw[2] - 3 - 0.8f <= pitch && pitch < midiNoDraw[2]
            + 0.5f
        ) {
            return Channel(2, Breath.DRAW)
        } else if (midiNoDraw[3] - 2 - 0.5f <= pitch && pitch < midiNoDraw[3]
            + 0.5f
        ) {
            return Channel(3, Breath.DRAW)
        } else if (midiNoDraw[4] - 2 - 0.5f <= pitch && pitch < midiNoDraw[4]
            + 0.5f
        ) {
            return Channel(4, Breath.DRAW)
        } else if (midiNoDraw[5] - 3 - 0.5f <= pitch && pitch < midiNoDraw[5]
            + 0.5f
        ) {
            return Channel(5, Breath.DRAW)
        } else if (midiNoBlow[6] - 2 - 0.5f <= pitch && pitch < midiNoBlow[6]
            + 0.5f
        ) {
            // From hole 6 the windows read the blow list, the same split that bendingChannel uses.
            return Channel(6, Breath.BLOW)
        } else if (midiNoBlow[7] - 3 - 0.5f <= pitch && pitch < midiNoBlow[7]
            + 0.5f
        ) {
            return Channel(7, Breath.BLOW)
        } else if (midiNoBlow[8] - 2 - 0.5f <= pitch && pitch < midiNoBlow[8]
            + 0.5f
        ) {
            return Channel(8, Breath.BLOW)
        } else if (midiNoBlow[9] - 4 - 0.5f <= pitch && pitch < midiNoBlow[9]
            + 0.5f
        ) {
            return Channel(9, Breath.BLOW)
        }
        // Returned for pitches below hole 0's window or at or above hole 9's upper bound.
        return null
    }

    /**
     * Counterpart for over-notes. Each window starts at the reed note minus 0.5 and reaches
     * upward, plus 0.5 (hole 1: plus 0.2). The reach is 3, 4, 3, 2, 3 semitones for blow holes 0,
     * 1, 3, 4, 5 and 2, 3, 4 for draw holes 6, 8, 9. Holes 2 and 7 have no window. With the C
     * notes, 68.2 up to 71.5 and 85.5 up to 88.5 fall between windows and return null.
     */
    open fun overTarget(pitch: Float): Channel? {
        if (midiNoBlow[0] - 0.5f <= pitch && pitch < midiNoBlow[0] + 3
            + 0.5f
        ) {
            return Channel(0, Breath.BLOW)
        } else if (midiNoBlow[1] - 0.5f <= pitch && pitch < midiNoBlow[1] + 4
            + 0.2f
        ) {
            return Channel(1, Breath.BLOW)
        } else if (midiNoBlow[3] - 0.5f <= pitch && pitch < midiNoBlow[3] + 3
            + 0.5f
        ) {
            return Channel(3, Breath.BLOW)
        } else if (midiNoBlow[4] - 0.5f <= pitch && pitch < midiNoBlow[4] + 2
            + 0.5f
        ) {
            return Channel(4, Breath.BLOW)
        } else if (midiNoBlow[5] - 0.5f <= pitch && pitch < midiNoBlow[5] + 3
            + 0.5f
        ) {
            return Channel(5, Breath.BLOW)
        } else if (midiNoDraw[6] - 0.5f <= pitch && pitch < midiNoDraw[6] + 2
            + 0.5f
        ) {
            // Draw reeds from hole 6 on. Hole 6 spans 82.5 up to 85.5 for C, meeting blow hole 5's
            // window at 82.5.
            return Channel(6, Breath.DRAW)
        } else if (midiNoDraw[8] - 0.5f <= pitch && pitch < midiNoDraw[8] + 3
            + 0.5f
        ) {
            return Channel(8, Breath.DRAW)
        } else if (midiNoDraw[9] - 0.5f <= pitch && pitch < midiNoDraw[9] + 4
            + 0.5f
        ) {
            return Channel(9, Breath.DRAW)
        }
        return null
    }

    /**
     * Exact lookup of a whole MIDI number. Holes are scanned from 0, and at each hole the blow
     * note is checked before the draw note, so a note found on two reeds resolves to the lower
     * hole. With the C notes, 67 is both blow hole 2 and draw hole 1, and the loop returns
     * Channel(1, DRAW) at i = 1.
     */
    open fun channel(midiNo: Int): Channel? {
        for (i in 0..9) {
            if (midiNo == midiNoBlow[i]) {
                return Channel(i, Breath.BLOW)
            } else if (midiNo == midiNoDraw[i]) {
                return Channel(i, Breath.DRAW)
            }
        }
        return null
    }

    /**
     * Same split as bendingTarget: holes below 6 bend on the draw reed, the rest on the blow reed.
     * The hole number is not range-checked.
     */
    open fun bendingChannel(holeNo: Int): Channel {
        return if (holeNo < 6) Channel(holeNo, Breath.DRAW) else Channel(holeNo, Breath.BLOW)
    }

    /**
     * The reverse of bendingChannel, matching overTarget: holes below 6 use the blow reed, the
     * rest the draw reed.
     */
    open fun overChannel(holeNo: Int): Channel {
        return if (holeNo < 6) Channel(holeNo, Breath.BLOW) else Channel(holeNo, Breath.DRAW)
    }

    /**
     * Chooses the keyboard image from the pitch class of blow hole 0. The default 60 % 12 = 0
     * reaches else and gives keyboard_c, while a hole-0 blow note of 62 gives 2 and keyboard_d.
     */
    open fun keyboardNotesImage(): Int {
        return when (midiNoBlow[0] % 12) {
            1 -> R.drawable.keyboard_d_flat
            2 -> R.drawable.keyboard_d
            3 -> R.drawable.keyboard_e_flat
            4 -> R.drawable.keyboard_e
            5 -> R.drawable.keyboard_f
            6 -> R.drawable.keyboard_g_flat
            7 -> R.drawable.keyboard_g
            8 -> R.drawable.keyboard_a_flat
            9 -> R.drawable.keyboard_a
            10 -> R.drawable.keyboard_b_flat
            11 -> R.drawable.keyboard_b
            else -> R.drawable.keyboard_c
        }
    }

    /**
     * Converts a position into a fractional MIDI number. It asks each tile in list order, takes
     * the first non-null answer, and subtracts the offset that Utilities.calcReferencePitchOffset
     * returns for referencePitch. Returns null when no tile claims the position, including while
     * tiles is still empty.
     */
    fun getMidiNo(position: ECFPoint, referencePitch: Int): Double? {
        for (tile in tiles) {
            val midiNo = tile.getMidiNo(position)
            if (midiNo != null) {
                return midiNo - Utilities.calcReferencePitchOffset(referencePitch)
            }
        }
        return null
    }

    /**
     * Rebuilds tiles in a fixed order. Indices 0 to 9 are blow holes 0 to 9, and 10 is one
     * semitone below blow hole 9. Indices 11 to 20 are draw holes 0 to 9, and 21 and 22 are two
     * semitones below draw holes 1 and 2. The tuning shift and every later tile read these
     * indices, so inserting or reordering a tile here moves the ranges other code depends on.
     */
    open fun setupTileRanges(keyboardWidth: Float, keyboardHeight: Float, stimmung: Stimmung) {
        // A fresh list on each call stops repeated calls from appending a second set, and keeps
        // the fixed indices starting at 0.
        tiles = ArrayList()

        // Each range is a closed Double range of note ± 0.5, so neighbouring tiles share a
        // boundary pitch, and first-match searches give that pitch to the earlier tile.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoBlow[0] - 0.5..midiNoBlow[0] + 0.5),
                Channel(0, Breath.BLOW),
                0,
                TilePitchGradient.PLANE
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoBlow[1] - 0.5..midiNoBlow[1] + 0.5),
                Channel(1, Breath.BLOW),
                0,
                TilePitchGradient.PLANE
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoBlow[2] - 0.5..midiNoBlow[2] + 0.5),
                Channel(2, Breath.BLOW),
                0,
                TilePitchGradient.PLANE
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoBlow[3] - 0.5..midiNoBlow[3] + 0.5),
                Channel(3, Breath.BLOW),
                0,
                TilePitchGradient.PLANE
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoBlow[4] - 0.5..midiNoBlow[4] + 0.5),
                Channel(4, Breath.BLOW),
                0,
                TilePitchGradient.PLANE
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoBlow[5] - 0.5..midiNoBlow[5] + 0.5),
                Channel(5, Breath.BLOW),
                0,
                TilePitchGradient.PLANE
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoBlow[6] - 0.5..midiNoBlow[6] + 0.5),
                Channel(6, Breath.BLOW),
                0,
                TilePitchGradient.PLANE
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoBlow[7] - 0.5..midiNoBlow[7] + 0.5),
                Channel(7, Breath.BLOW),
                0,
                TilePitchGradient.TOP
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoBlow[8] - 0.5..midiNoBlow[8] + 0.5),
                Channel(8, Breath.BLOW),
                0,
                TilePitchGradient.TOP
            )
        )

        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoBlow[9] - 0.5..midiNoBlow[9] + 0.5),
                Channel(9, Breath.BLOW),
                0,
                TilePitchGradient.TOP
            )
        )
        // Index 10: blow hole 9 one semitone down, at level 1; for C this is 95, covering 94.5 to
        // 95.5.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                ((midiNoBlow[9] - 1) - 0.5..(midiNoBlow[9] - 1) + 0.5),
                Channel(9, Breath.BLOW),
                1,
                TilePitchGradient.BOTH
            )
        )

        // Draw tiles start at index 11, so draw hole h sits at tiles[11 + h].
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoDraw[0] - 0.5..midiNoDraw[0] + 0.5),
                Channel(0, Breath.DRAW),
                0,
                TilePitchGradient.BOTTOM
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoDraw[1] - 0.5..midiNoDraw[1] + 0.5),
                Channel(1, Breath.DRAW),
                0,
                TilePitchGradient.BOTTOM
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoDraw[2] - 0.5..midiNoDraw[2] + 0.5),
                Channel(2, Breath.DRAW),
                0,
                TilePitchGradient.BOTTOM
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoDraw[3] - 0.5..midiNoDraw[3] + 0.5),
                Channel(3, Breath.DRAW),
                0,
                TilePitchGradient.BOTTOM
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoDraw[4] - 0.5..midiNoDraw[4] + 0.5),
                Channel(4, Breath.DRAW),
                0,
                TilePitchGradient.PLANE
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoDraw[5] - 0.5..midiNoDraw[5] + 0.5),
                Channel(5, Breath.DRAW),
                0,
                TilePitchGradient.BOTTOM
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoDraw[6] - 0.5..midiNoDraw[6] + 0.5),
                Channel(6, Breath.DRAW),
                0,
                TilePitchGradient.PLANE
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoDraw[7] - 0.5..midiNoDraw[7] + 0.5),
                Channel(7, Breath.DRAW),
                0,
                TilePitchGradient.PLANE
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoDraw[8] - 0.5..midiNoDraw[8] + 0.5),
                Channel(8, Breath.DRAW),
                0,
                TilePitchGradient.PLANE
            )
        )
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                (midiNoDraw[9] - 0.5..midiNoDraw[9] + 0.5),
                Channel(9, Breath.DRAW),
                0,
                TilePitchGradient.PLANE
            )
        )
        // Index 21: draw hole 1 two semitones down, at level 2; for C this is 65, covering 64.5 to
        // 65.5.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                ((midiNoDraw[1] - 2) - 0.5..(midiNoDraw[1] - 2) + 0.5),
                Channel(1, Breath.DRAW),
                2,
                TilePitchGradient.TOP
            )
        )
        // Index 22: draw hole 2 two semitones down, which is 69 for C; tile 33 below ends where
        // this tile starts.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                ((midiNoDraw[2] - 2) - 0.5..(midiNoDraw[2] - 2) + 0.5),
                Channel(2, Breath.DRAW),
                2,
                TilePitchGradient.BOTH
            )
        )
        // Shift the note ranges by index to match the selected tuning
        when (stimmung) {
            // Equal temperament keeps every range at note ± 0.5.
            Stimmung.TEMPERAMENT_EQUAL -> {}
            // The index groups match how gap groups holes. Tiles 1, 4, 7 are the blow holes with
            // gap -13.7, and tiles 11, 14, 18 are draw holes 0, 3, 7, which share +3.9. Tiles 0,
            // 3, 6 and 9 are not shifted. Example: tile 1 for C, 63.5 to 64.5, becomes 63.3 to
            // 64.42.
            Stimmung.JUSTiNTONATION_MAJOR -> {
                for (i in tiles.indices) {
                    val tile = tiles[i]
                    when (i) {
                        1, 4, 7 -> tiles[i].midiNoRage = tile.midiNoRage.start - 0.20..tile.midiNoRage.endInclusive - 0.08
                        2, 5, 8, 12 -> tiles[i].midiNoRage = tile.midiNoRage.start + 0.02..tile.midiNoRage.endInclusive + 0.02
                        // These tiles move only their start, widening the range by 0.24; 13 and 17
                        // are draw holes 2 and 6, and 10 is the step below blow hole 9.
                        10, 13, 17 -> tiles[i].midiNoRage = tile.midiNoRage.start - 0.24..tile.midiNoRage.endInclusive
                        11, 14, 18 -> tiles[i].midiNoRage = tile.midiNoRage.start + 0.04..tile.midiNoRage.endInclusive + 0.04
                        15, 19, 21 -> tiles[i].midiNoRage = tile.midiNoRage.start - 0.08..tile.midiNoRage.endInclusive + 0.04
                        16, 20, 22 -> tiles[i].midiNoRage = tile.midiNoRage.start - 0.16..tile.midiNoRage.endInclusive - 0.16
                    }
                }
            }
            // Same index groups with the MARINEBAND numbers. Example: tile 15, draw hole 4 (77 for
            // C), becomes 76.38 to 77.38.
            Stimmung.MARINEBAND -> {
                for (i in tiles.indices) {
                    val tile = tiles[i]
                    when (i) {
                        1, 4, 7 -> tiles[i].midiNoRage = tile.midiNoRage.start - 0.12..tile.midiNoRage.endInclusive - 0.12
                        2, 5, 8, 12 -> tiles[i].midiNoRage = tile.midiNoRage.start + 0.01..tile.midiNoRage.endInclusive + 0.01
                        10, 13, 17 -> tiles[i].midiNoRage = tile.midiNoRage.start - 0.22..tile.midiNoRage.endInclusive
                        11, 14, 18 -> tiles[i].midiNoRage = tile.midiNoRage.start + 0.02..tile.midiNoRage.endInclusive + 0.02
                        15, 19, 21 -> tiles[i].midiNoRage = tile.midiNoRage.start - 0.12..tile.midiNoRage.endInclusive - 0.12
                        16, 20, 22 -> tiles[i].midiNoRage = tile.midiNoRage.start + 0.03..tile.midiNoRage.endInclusive + 0.03
                    }
                }
            }
        }
        // Tiles covering the pitches between the ranges above
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[11].midiNoRage.endInclusive..tiles[1].midiNoRage.start,
                Channel(0, Breath.BLOW),
                1,
                TilePitchGradient.PLANE
            )
        )
        // Gap tiles take the already shifted ends of their neighbours, so they must be added after
        // the tuning shift. Index 23, added just above, spans the end of draw hole 0 to the start
        // of blow hole 1. This one, index 24, spans draw hole 3's end to blow hole 4's start: 74.5
        // to 75.5 for C in equal temperament.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[14].midiNoRage.endInclusive..tiles[4].midiNoRage.start,
                Channel(3, Breath.BLOW),
                1,
                TilePitchGradient.PLANE
            )
        )
        // Index 25: draw hole 4's end to blow hole 5's start, 77.5 to 78.5 for C. Under
        // JUSTiNTONATION_MAJOR it becomes 77.54 to 78.52.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[15].midiNoRage.endInclusive..tiles[5].midiNoRage.start,
                Channel(4, Breath.BLOW),
                1,
                TilePitchGradient.PLANE
            )
        )
        // Index 26 takes both bounds from draw tiles, draw hole 5 and draw hole 6: 81.5 to 82.5
        // for C.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[16].midiNoRage.endInclusive..tiles[17].midiNoRage.start,
                Channel(5, Breath.BLOW),
                1,
                TilePitchGradient.PLANE
            )
        )
        // Index 27: draw hole 7's end to blow hole 7's start, 86.5 to 87.5 for C.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[18].midiNoRage.endInclusive..tiles[7].midiNoRage.start,
                Channel(7, Breath.BLOW),
                1,
                TilePitchGradient.BOTTOM
            )
        )
        // Index 28: draw hole 8's end to blow hole 8's start, 89.5 to 90.5 for C.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[19].midiNoRage.endInclusive..tiles[8].midiNoRage.start,
                Channel(8, Breath.BLOW),
                1,
                TilePitchGradient.BOTTOM
            )
        )
        // Index 29, level 2: draw hole 9's end to tile 10's start, 93.5 to 94.5 for C.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[20].midiNoRage.endInclusive..tiles[10].midiNoRage.start,
                Channel(9, Breath.BLOW),
                2,
                TilePitchGradient.BOTTOM
            )
        )

        // Index 30: blow hole 0's end to draw hole 0's start, 60.5 to 61.5 for C.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[0].midiNoRage.endInclusive..tiles[11].midiNoRage.start,
                Channel(0, Breath.DRAW),
                1,
                TilePitchGradient.TOP
            )
        )
        // Index 31: tile 21's end to draw hole 1's start, 65.5 to 66.5 for C.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[21].midiNoRage.endInclusive..tiles[12].midiNoRage.start,
                Channel(1, Breath.DRAW),
                1,
                TilePitchGradient.BOTH
            )
        )
        // Index 32: tile 22's end to draw hole 2's start, 69.5 to 70.5 for C.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[22].midiNoRage.endInclusive..tiles[13].midiNoRage.start,
                Channel(2, Breath.DRAW),
                1,
                TilePitchGradient.BOTH
            )
        )
        // Index 33, level 3: blow hole 2's end to tile 22's start. That is 67.5 to 68.5 for C in
        // equal temperament, and 67.52 to 68.34 under JUSTiNTONATION_MAJOR.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[2].midiNoRage.endInclusive..tiles[22].midiNoRage.start,
                Channel(2, Breath.DRAW),
                3,
                TilePitchGradient.TOP
            )
        )
        // Index 34: blow hole 3's end to draw hole 3's start, 72.5 to 73.5 for C.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[3].midiNoRage.endInclusive..tiles[14].midiNoRage.start,
                Channel(3, Breath.DRAW),
                1,
                TilePitchGradient.TOP
            )
        )
        // Index 35: blow hole 5's end to draw hole 5's start, 79.5 to 80.5 for C.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[5].midiNoRage.endInclusive..tiles[16].midiNoRage.start,
                Channel(5, Breath.DRAW),
                1,
                TilePitchGradient.TOP
            )
        )
        // Index 36: blow hole 6's end to draw hole 7's start, 84.5 to 85.5 for C.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[6].midiNoRage.endInclusive..tiles[18].midiNoRage.start,
                Channel(6, Breath.DRAW),
                1,
                TilePitchGradient.PLANE
            )
        )
        // Index 37: blow hole 8's end to draw hole 9's start, 91.5 to 92.5 for C.
        tiles.add(
            KeyboardTile(
                keyboardWidth,
                keyboardHeight,
                tiles[8].midiNoRage.endInclusive..tiles[20].midiNoRage.start,
                Channel(8, Breath.DRAW),
                1,
                TilePitchGradient.PLANE
            )
        )

        // The last tile, index 38, reaches one semitone above tile 9 and has no upper neighbour;
        // the tuning only adds 0.04 or 0.02 to its top. For C in equal temperament it covers 96.5
        // to 97.5. All tiles together then cover 59.5 to 97.5 without gaps, each semitone once,
        // except 67, which blow hole 2 and draw hole 1 share.
        when (stimmung) {
            Stimmung.TEMPERAMENT_EQUAL -> {
                tiles.add(
                    KeyboardTile(
                        keyboardWidth,
                        keyboardHeight,
                        tiles[9].midiNoRage.endInclusive..tiles[9].midiNoRage.endInclusive + 1,
                        Channel(9, Breath.DRAW),
                        1,
                        TilePitchGradient.PLANE
                    )
                )
            }
            Stimmung.JUSTiNTONATION_MAJOR -> {
                tiles.add(
                    KeyboardTile(
                        keyboardWidth,
                        keyboardHeight,
                        tiles[9].midiNoRage.endInclusive..tiles[9].midiNoRage.endInclusive + 1 + 0.04,
                        Channel(9, Breath.DRAW),
                        1,
                        TilePitchGradient.PLANE
                    )
                )
            }
            Stimmung.MARINEBAND -> {
                tiles.add(
                    KeyboardTile(
                        keyboardWidth,
                        keyboardHeight,
                        tiles[9].midiNoRage.endInclusive..tiles[9].midiNoRage.endInclusive + 1 + 0.02,
                        Channel(9, Breath.DRAW),
                        1,
                        TilePitchGradient.PLANE
                    )
                )
            }
        }
    }

    /**
     * Finds the first tile whose range contains pitch and returns its point, converted by
     * rotateRight90(width), as the first value of the pair. break stops the search at that first
     * tile. If calcIndicatorPosition returns null for it, the result is null even when a later
     * tile also contains the pitch.
     */
    open fun getIndicatorPosition(
        pitch: Double,
        width: Float,
        height: Float
    ): Pair<ECFPoint, ECFPoint?>? {
        for (tile in tiles) {
            if (tile.midiNoRage.contains(pitch)) {
                val stickPosition = calcIndicatorPosition(pitch, tile)
                if (stickPosition != null) {
                    val rotatedStickPosition = stickPosition.rotateRight90(width)
                    // Tile 2 is the only tile with this channel, and its range always equals that
                    // of tiles[12], draw hole 1 (both shift the same way in every tuning). The
                    // second point shows the same pitch on that tile, so tiles[12] must stay draw
                    // hole 1. If the second point is null, the whole result is null.
                    return if (tile.channel == Channel(2, Breath.BLOW)) {
                        val overblowStickPosition = calcIndicatorPosition(pitch, tiles[12])
                        if (overblowStickPosition != null) {
                            Pair(rotatedStickPosition, overblowStickPosition.rotateRight90(width))
                        } else {
                            null
                        }
                    } else Pair(rotatedStickPosition, null)
                }
                break
            }
        }
        // Also reached when tiles is empty or no range contains pitch.
        return null
    }

    /**
     * Places a pitch inside a tile. x is the tile's column, rect.width times the hole number. y is
     * the row start plus the pitch's fraction of the range, shifted by half a row. Blow rows stack
     * upward from 2 × rect.height as level grows. Draw rows stack downward below 3 × rect.height
     * plus labelHeight.
     */
    private fun calcIndicatorPosition(pitch: Double, tile: KeyboardTile): ECFPoint? {
        val width = tile.midiNoRage.endInclusive - tile.midiNoRage.start
        // A zero or inverted range, such as a gap tile whose shifted neighbours touch or overlap,
        // cannot give a fraction, so it yields null.
        if (width <= 0) return null
        val stick = ECFPoint()
        stick.x = tile.rect.width * tile.channel.holeNo
        val perfect = ECFPoint()
        perfect.x = stick.x
        when (tile.channel.breath) {
            Breath.BLOW -> {
                // Example with h = rect.height: level 0, range 59.5 to 60.5 and pitch 60.0 give
                // fraction 0.5, so stick.y = 2h and y = 2h + h × 1.0 = 3h.
                stick.y = tile.rect.height * (2 - tile.level)
                perfect.y =
                    stick.y + tile.rect.height * (((pitch - tile.midiNoRage.start) / width) + 0.5).toFloat()
            }
            Breath.DRAW -> {
                stick.y =
                    tile.rect.height * 3.0f + tile.labelHeight + tile.rect.height * tile.level
                // Using 1 - fraction makes y fall as pitch rises, the opposite of blow. Example:
                // level 0, range 61.5 to 62.5 and pitch 62.25 give y = 3h + labelHeight + h ×
                // 0.75.
                perfect.y =
                    stick.y + tile.rect.height * (1 - (pitch - tile.midiNoRage.start) / width + 0.5).toFloat()
            }
        }
        // Returns a new point with perfect's coordinates; stick only supplies the row's starting
        // y.
        return ECFPoint(perfect.x, perfect.y)
    }

    /**
     * Open, so a subclass can supply a different base image; this one always returns
     * keyboard_base.
     */
    open fun keyboardBaseImage(): Int {
        return R.drawable.keyboard_base
    }
}
