/*
 * Models a ten-hole half-valved harmonica on top of Harmonica's blow and draw MIDI lists, with C
 * major as the default. The companion picks bending-gauge drawables by tuning and hole, and gives
 * alphas for four labels. The instance methods map a measured pitch to the hole whose bend range
 * holds it, and map an exact MIDI number to a hole. They also choose blow for holes below 6 and
 * draw from 6 up. setupTileRanges must run before tiles is read: it rebuilds the shared tiles list
 * at fixed indexes, shifts those ranges for the tuning, then appends bend tiles built from the
 * shifted bounds.
 */
package jp.elvirex.android.music.bendingtrainer.model

import jp.elvirex.android.music.bendingtrainer.R
import jp.elvirex.android.music.bendingtrainer.enum_.Breath
import jp.elvirex.android.music.bendingtrainer.enum_.Stimmung
import jp.elvirex.android.music.bendingtrainer.enum_.TilePitchGradient

/**
 * Defaults give hole 0 blow 60 and draw 62; both lists need at least ten entries because every
 * method below indexes holes 0 to 9 directly.
 */
class HarmonicaHalfValved(
    keyId            : Int                    = 0,
    sortKey          : Int                    = 0,
    name             : String                 = "Major C",
    midiNoBlow       : ArrayList<Int>         = ArrayList(listOf(60, 64, 67, 72, 76, 79, 84, 88, 91, 96)),
    midiNoDraw       : ArrayList<Int>         = ArrayList(listOf(62, 67, 71, 74, 77, 81, 83, 86, 89, 93)),
) : Harmonica(
    keyId,sortKey,name,midiNoBlow,midiNoDraw) {

    companion object {
        /**
         * ALPHA_OFF is fixed at zero, while ALPHA_ON and ALPHA_HALF can be reassigned only from
         * inside this companion.
         */
        val ALPHA_OFF = 0.0f
        var ALPHA_ON = 1f
            private set
        var ALPHA_HALF = 0.3f
            private set

        // get bending image of bending gauge
        // parameters
        //   stimmung: pitch standard(temperament)
        //   holeNo: hole No
        // return: bending image
        fun bendingGaugeImage(stimmung: Stimmung, holeNo: Int): Int {
            // retrieve image resource
            val image = when(stimmung) {
                // Equal temperament uses one image for holes 2, 3 and 8 and a second image for
                // every other hole number.
                Stimmung.TEMPERAMENT_EQUAL ->
                    when (holeNo) {
                        2,3,8   -> R.drawable.half_valved_equal_temperament_2
                        else    -> R.drawable.half_valved_equal_temperament_0
                    }
                // Holes 1 and 4 reuse the same image; hole 0 and any number outside 1 to 9 fall
                // through to the _0 image.
                Stimmung.JUSTiNTONATION_MAJOR ->
                    when (holeNo) {
                        1    -> R.drawable.half_valved_just_intonation_1
                        2    -> R.drawable.half_valved_just_intonation_2
                        3    -> R.drawable.half_valved_just_intonation_3
                        4    -> R.drawable.half_valved_just_intonation_1
                        5    -> R.drawable.half_valved_just_intonation_5
                        6    -> R.drawable.half_valved_just_intonation_6
                        7    -> R.drawable.half_valved_just_intonation_7
                        8    -> R.drawable.half_valved_just_intonation_8
                        9    -> R.drawable.half_valved_just_intonation_9
                        else -> R.drawable.half_valved_just_intonation_0
                    }
                // Same hole-to-image pattern as just intonation, including the shared image for
                // holes 1 and 4.
                Stimmung.MARINEBAND ->
                    when (holeNo) {
                        1    -> R.drawable.half_valved_marine_band_1
                        2    -> R.drawable.half_valved_marine_band_2
                        3    -> R.drawable.half_valved_marine_band_3
                        4    -> R.drawable.half_valved_marine_band_1
                        5    -> R.drawable.half_valved_marine_band_5
                        6    -> R.drawable.half_valved_marine_band_6
                        7    -> R.drawable.half_valved_marine_band_7
                        8    -> R.drawable.half_valved_marine_band_8
                        9    -> R.drawable.half_valved_marine_band_9
                        else -> R.drawable.half_valved_marine_band_0
                    }
            }
            return image
        }

        // get alpha of drawing labels
        // parameter
        //   holeNo : hole no
        // return
        //   alpha of each of the four labels
        fun alphaDrawingLabels(holeNo: Int): ArrayList<Float> {
            // All four labels start hidden, and the first label is then shown for every hole.
            var alpha = ArrayList (listOf(ALPHA_OFF, ALPHA_OFF, ALPHA_OFF, ALPHA_OFF))
            alpha[0] = ALPHA_ON

            when(holeNo) {
                // Only these holes show the second label; labels 2 and 3 are never switched on, so
                // holes 2, 3, 8 and unlisted numbers show just the first label.
                0, 1, 4, 5, 6, 7, 9    -> { alpha[1] = ALPHA_ON }
                else -> {
                    alpha[1] = ALPHA_OFF
                    alpha[2] = ALPHA_OFF
                    alpha[3] = ALPHA_OFF
                }
            }
            return alpha
        }
    }

//// instance method ///////////////////////////////
    override fun bendingTarget ( pitch: Float ) : Channel? {
        // Branches are tested in order and the first range containing pitch wins; each range runs
        // from the note minus its bend depth and a margin up to just above the note. With the
        // defaults, hole 0 covers 57.5 to under 60.5, hole 1 covers 60.5 to under 64.2, and hole 2
        // covers 64.2 to under 67.5. The ranges join end to end up to 93.5, so any pitch outside
        // 57.5 to 93.5 returns null.
        return when {
            midiNoBlow[0]-2-0.5f <= pitch && pitch < midiNoBlow[0]+0.5f -> Channel(0, Breath.BLOW)
            midiNoBlow[1]-3-0.5f <= pitch && pitch < midiNoBlow[1]+0.2f -> Channel(1, Breath.BLOW)
            midiNoBlow[2]-2-0.8f <= pitch && pitch < midiNoBlow[2]+0.5f -> Channel(2, Breath.BLOW)
            midiNoBlow[3]-4-0.5f <= pitch && pitch < midiNoBlow[3]+0.5f -> Channel(3, Breath.BLOW)
            midiNoBlow[4]-3-0.5f <= pitch && pitch < midiNoBlow[4]+0.5f -> Channel(4, Breath.BLOW)
            midiNoBlow[5]-2-0.5f <= pitch && pitch < midiNoBlow[5]+0.5f -> Channel(5, Breath.BLOW)
            // From hole 6 the range hangs below the draw note: default draw 83 gives 79.5 to under
            // 83.5, which starts where hole 5's blow range ends.
            midiNoDraw[6]-3-0.5f <= pitch && pitch < midiNoDraw[6]+0.5f -> Channel(6, Breath.DRAW)
            midiNoDraw[7]-2-0.5f <= pitch && pitch < midiNoDraw[7]+0.5f -> Channel(7, Breath.DRAW)
            midiNoDraw[8]-2-0.5f <= pitch && pitch < midiNoDraw[8]+0.5f -> Channel(8, Breath.DRAW)
            midiNoDraw[9]-3-0.5f <= pitch && pitch < midiNoDraw[9]+0.5f -> Channel(9, Breath.DRAW)
            else -> null
        }
    }

    /**
     * Scans holes upward and checks blow before draw within each hole, so a shared note maps to
     * the lowest hole holding it.
     */
    override fun channel (midiNo: Int): Channel? {
        (0..9).forEach {
            // By default, 67 is both draw 1 and blow 2; draw 1 is reached first, so the result is
            // Channel(1, DRAW).
            if (midiNo == midiNoBlow[it]) { return Channel(it, Breath.BLOW) }
            if (midiNo == midiNoDraw[it]) { return Channel(it, Breath.DRAW) }
        }
        // Returned for any MIDI number that is not exactly on a blow or draw note, including
        // fractional-free notes between holes.
        return null
    }

    /**
     * Uses the same split as bendingTarget: holes 0 to 5 bend on blow and holes 6 and up bend on
     * draw, with no bound check on holeNo.
     */
    override fun bendingChannel (holeNo: Int): Channel {
        return when {
            holeNo >= 6 -> { Channel(holeNo, Breath.DRAW) }
            else -> { Channel(holeNo, Breath.BLOW) }
        }
    }

    // setup tile of keyboard
    // parameters
    //   keyboardWidth, keyboardHeight: size of keyboard
    //   stimmung: pitch standard(temperament)
    override fun setupTileRanges(keyboardWidth: Float, keyboardHeight: Float, stimmung: Stimmung) {
        // create tiles
        tiles = ArrayList()
        // blow
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoBlow[0] )-0.5) .. ( midiNoBlow[0] +0.5), Channel(0, Breath.BLOW), 0, TilePitchGradient.TOP))
        // Indexes 0 to 9 are blow holes 0 to 9, each spanning half a semitone either side of its
        // note, e.g. 63.5..64.5 for default hole 1; the tuning shifts and bend tiles below address
        // tiles by these indexes, so the insertion order must not change.
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoBlow[1] )-0.5) .. ( midiNoBlow[1] +0.5), Channel(1, Breath.BLOW), 0, TilePitchGradient.TOP))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoBlow[2] )-0.5) .. ( midiNoBlow[2] +0.5), Channel(2, Breath.BLOW), 0, TilePitchGradient.PLANE))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoBlow[3] )-0.5) .. ( midiNoBlow[3] +0.5), Channel(3, Breath.BLOW), 0, TilePitchGradient.PLANE))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoBlow[4] )-0.5) .. ( midiNoBlow[4] +0.5), Channel(4, Breath.BLOW), 0, TilePitchGradient.TOP))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoBlow[5] )-0.5) .. ( midiNoBlow[5] +0.5), Channel(5, Breath.BLOW), 0, TilePitchGradient.TOP))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoBlow[6] )-0.5) .. ( midiNoBlow[6] +0.5), Channel(6, Breath.BLOW), 0, TilePitchGradient.PLANE))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoBlow[7] )-0.5) .. ( midiNoBlow[7] +0.5), Channel(7, Breath.BLOW), 0, TilePitchGradient.TOP))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoBlow[8] )-0.5) .. ( midiNoBlow[8] +0.5), Channel(8, Breath.BLOW), 0, TilePitchGradient.TOP))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoBlow[9] )-0.5) .. ( midiNoBlow[9] +0.5), Channel(9, Breath.BLOW), 0, TilePitchGradient.TOP))
        // lowered notes
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoBlow[9]-1 )-0.5)..( midiNoBlow[9]-1 +0.5), Channel(9, Breath.BLOW), 1, TilePitchGradient.BOTH))
        // draw
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoDraw[0] )-0.5) .. ( midiNoDraw[0] +0.5), Channel(0, Breath.DRAW), 0, TilePitchGradient.BOTTOM))
        // Index 10 is blow 9 lowered a semitone, default 94.5..95.5, and indexes 11 to 20 are draw
        // holes 0 to 9 in order.
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoDraw[1] )-0.5) .. ( midiNoDraw[1] +0.5), Channel(1, Breath.DRAW), 0, TilePitchGradient.BOTTOM))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoDraw[2] )-0.5) .. ( midiNoDraw[2] +0.5), Channel(2, Breath.DRAW), 0, TilePitchGradient.BOTTOM))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoDraw[3] )-0.5) .. ( midiNoDraw[3] +0.5), Channel(3, Breath.DRAW), 0, TilePitchGradient.BOTTOM))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoDraw[4] )-0.5) .. ( midiNoDraw[4] +0.5), Channel(4, Breath.DRAW), 0, TilePitchGradient.PLANE))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoDraw[5] )-0.5) .. ( midiNoDraw[5] +0.5), Channel(5, Breath.DRAW), 0, TilePitchGradient.BOTTOM))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoDraw[6] )-0.5) .. ( midiNoDraw[6] +0.5), Channel(6, Breath.DRAW), 0, TilePitchGradient.BOTTOM))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoDraw[7] )-0.5) .. ( midiNoDraw[7] +0.5), Channel(7, Breath.DRAW), 0, TilePitchGradient.BOTTOM))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoDraw[8] )-0.5) .. ( midiNoDraw[8] +0.5), Channel(8, Breath.DRAW), 0, TilePitchGradient.PLANE))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoDraw[9] )-0.5) .. ( midiNoDraw[9] +0.5), Channel(9, Breath.DRAW), 0, TilePitchGradient.BOTTOM))
        // lowered notes
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoDraw[1]-2 )-0.5)..( midiNoDraw[1]-2+0.5), Channel(1, Breath.DRAW), 2, TilePitchGradient.TOP))
        // Indexes 21 and 22 are draw 1 and draw 2 lowered two semitones, default 64.5..65.5 and
        // 68.5..69.5.
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (( midiNoDraw[2]-2 )-0.5)..( midiNoDraw[2]-2+0.5), Channel(2, Breath.DRAW), 2, TilePitchGradient.BOTH))
        // Index 23 fills the semitone just under tile 0, default 58.5..59.5, so it must be added
        // after tile 0 and read its start.
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, (tiles[0].midiNoRage.start-1)..tiles[0].midiNoRage.start, Channel(0, Breath.BLOW), 1, TilePitchGradient.BOTTOM))

        // shift ranges to match the tuning
        when(stimmung) {
            Stimmung.TEMPERAMENT_EQUAL -> { }
            // Each index group holds tiles of one pitch class in the default C layout (e.g. 1, 4,
            // 7 are 64, 76, 88), and each group gets the same offset in semitones.
            Stimmung.JUSTiNTONATION_MAJOR -> {
                tiles.forEachIndexed { index, tile ->
                    when (index) {
                         // For default index 1, 63.5..64.5 becomes 63.3..64.42, so the lower edge
                         // moves further than the upper one.
                         1,  4,  7  -> tiles[index].midiNoRage = (tile.midiNoRage.start-0.2)..(tile.midiNoRage.endInclusive-0.08)
                         2,  5,  8, 12  -> tiles[index].midiNoRage = (tile.midiNoRage.start+0.02)..(tile.midiNoRage.endInclusive+0.02)
                        // Only the lower bound drops here, widening these tiles downward while
                        // their tops stay in place.
                        10, 13, 17  -> tiles[index].midiNoRage = (tile.midiNoRage.start-0.24)..tile.midiNoRage.endInclusive
                        11, 14, 18  -> tiles[index].midiNoRage = (tile.midiNoRage.start+0.04)..(tile.midiNoRage.endInclusive+0.04)
                        15, 19, 21  -> tiles[index].midiNoRage = (tile.midiNoRage.start-0.08)..(tile.midiNoRage.endInclusive+0.04)
                        16, 20, 22  -> tiles[index].midiNoRage = (tile.midiNoRage.start-0.16)..(tile.midiNoRage.endInclusive-0.16)
                    }
                }
                // Tile 23 is adjusted outside the loop; its top stays equal to tile 0's start
                // because tile 0 belongs to no shifted group.
                tiles[23].midiNoRage = (tiles[23].midiNoRage.start-0.24)..tiles[23].midiNoRage.endInclusive
            }
            // Marine Band uses smaller offsets on the same index groups; for example, index 1
            // moves to 63.38..64.38.
            Stimmung.MARINEBAND -> {
                tiles.forEachIndexed { index, tile ->
                    when (index) {
                         1,  4,  7  -> tiles[index].midiNoRage = (tile.midiNoRage.start-0.12)..(tile.midiNoRage.endInclusive-0.12)
                         2,  5,  8, 12  -> tiles[index].midiNoRage = (tile.midiNoRage.start+0.01)..(tile.midiNoRage.endInclusive+0.01)
                        10, 13, 17  -> tiles[index].midiNoRage = (tile.midiNoRage.start-0.22)..tile.midiNoRage.endInclusive
                        11, 14, 18  -> tiles[index].midiNoRage = (tile.midiNoRage.start+0.02)..(tile.midiNoRage.endInclusive+0.02)
                        15, 19, 21  -> tiles[index].midiNoRage = (tile.midiNoRage.start-0.12)..(tile.midiNoRage.endInclusive-0.12)
                        16, 20, 22  -> tiles[index].midiNoRage = (tile.midiNoRage.start+0.03)..(tile.midiNoRage.endInclusive+0.03)
                    }
                }
                tiles[23].midiNoRage = (tiles[23].midiNoRage.start-0.22)..tiles[23].midiNoRage.endInclusive
            }
        }

        // bending
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[11].midiNoRage.endInclusive..tiles[1].midiNoRage.start, Channel(1, Breath.BLOW), 1, TilePitchGradient.BOTTOM))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[14].midiNoRage.endInclusive..tiles[4].midiNoRage.start, Channel(4, Breath.BLOW), 1, TilePitchGradient.BOTTOM))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[15].midiNoRage.endInclusive..tiles[5].midiNoRage.start, Channel(5, Breath.BLOW), 1, TilePitchGradient.BOTTOM))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[18].midiNoRage.endInclusive..tiles[7].midiNoRage.start, Channel(7, Breath.BLOW), 1, TilePitchGradient.BOTTOM))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[19].midiNoRage.endInclusive..tiles[8].midiNoRage.start, Channel(8, Breath.BLOW), 1, TilePitchGradient.BOTTOM))
        // Fills from draw 9's top to the lowered blow 9 tile's bottom, default 93.5..94.5, using 2
        // instead of 1 for the integer argument.
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[20].midiNoRage.endInclusive..tiles[10].midiNoRage.start,Channel(9, Breath.BLOW), 2, TilePitchGradient.BOTTOM))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[0].midiNoRage.endInclusive..tiles[11].midiNoRage.start, Channel(0, Breath.DRAW), 1, TilePitchGradient.TOP))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[21].midiNoRage.endInclusive..tiles[12].midiNoRage.start,Channel(1, Breath.DRAW), 1, TilePitchGradient.BOTH))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[22].midiNoRage.endInclusive..tiles[13].midiNoRage.start,Channel(2, Breath.DRAW), 1, TilePitchGradient.BOTH))
        // Spans from blow 2's top to the bottom of the two-semitone-lowered draw 2 tile, default
        // 67.5..68.5.
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[2].midiNoRage.endInclusive..tiles[22].midiNoRage.start, Channel(2, Breath.DRAW), 3, TilePitchGradient.TOP))

        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[3].midiNoRage.endInclusive..tiles[14].midiNoRage.start,Channel(3, Breath.DRAW), 1, TilePitchGradient.TOP))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[5].midiNoRage.endInclusive..tiles[16].midiNoRage.start,Channel(5, Breath.DRAW), 1, TilePitchGradient.TOP))
        // Both bounds come from draw tiles here: from draw 5's top to draw 6's bottom, default
        // 81.5..82.5.
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[16].midiNoRage.endInclusive..tiles[17].midiNoRage.start,Channel(6, Breath.DRAW), 1, TilePitchGradient.TOP))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[6].midiNoRage.endInclusive..tiles[18].midiNoRage.start, Channel(7, Breath.DRAW), 1, TilePitchGradient.TOP))
        tiles.add(KeyboardTile(keyboardWidth, keyboardHeight, tiles[8].midiNoRage.endInclusive..tiles[20].midiNoRage.start, Channel(9, Breath.DRAW), 1, TilePitchGradient.TOP))
    }

    // get image resource of keyboard based image
    // return: image resource
    override fun keyboardBaseImage() : Int {
        // The same base image is used whatever the key.
        return R.drawable.hv_keyboard_base
    }

    // get image resource of keyboard notes
    // return: image resource
    override fun keyboardNotesImage() : Int {
        // Picks the image by the pitch class of blow hole 0, e.g. 67 % 12 = 7 gives the G image; a
        // negative MIDI number gives a negative remainder and falls to the C image.
        return when (midiNoBlow[0] % 12) {
             0 -> R.drawable.hv_keyboard_c
             1 -> R.drawable.hv_keyboard_d_flat
             2 -> R.drawable.hv_keyboard_d
             3 -> R.drawable.hv_keyboard_e_flat
             4 -> R.drawable.hv_keyboard_e
             5 -> R.drawable.hv_keyboard_f
             6 -> R.drawable.hv_keyboard_g_flat
             7 -> R.drawable.hv_keyboard_g
             8 -> R.drawable.hv_keyboard_a_flat
             9 -> R.drawable.hv_keyboard_a
            10 -> R.drawable.hv_keyboard_b_flat
            11 -> R.drawable.hv_keyboard_b
            else -> R.drawable.hv_keyboard_c
        }
    }
}
