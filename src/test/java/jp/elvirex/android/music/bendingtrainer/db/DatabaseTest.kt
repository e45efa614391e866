/*
 * Robolectric tests of tbl_harmonica through DaoHarmonicaDb on a fresh database from
 * DatabaseOpenHelper. They cover the rows seeded on first open, their order by sort_key, the
 * half-valved read matching the plain one field for field, and the id and position given to an
 * inserted row.
 */
package jp.elvirex.android.music.bendingtrainer.db

import jp.elvirex.android.music.bendingtrainer.model.Harmonica
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    private fun dao() = DaoHarmonicaDb(DatabaseOpenHelper(RuntimeEnvironment.getApplication()).writableDatabase)

    @Test
    fun firstOpenSeeds22Keys_readBackInSortKeyOrder_cIsId8() {
        val dao = dao()
        val keys = dao.getAllHarmonica()
        // The seed holds 22 rows with sort keys 10, 20 … 220.
        assertEquals((10..220 step 10).toList(), keys.map { it.sortKey })
        assertEquals("High G", keys.first().name)
        assertEquals("Low-Low F", keys.last().name)
        // The row with id 8 must be C; its lists hold ten MIDI numbers, one per hole.
        val c = keys.single { it.keyId == 8 }
        assertEquals("C", c.name)
        assertEquals(listOf(60, 64, 67, 72, 76, 79, 84, 88, 91, 96), c.midiNoBlow)
        assertEquals(listOf(62, 67, 71, 74, 77, 81, 83, 86, 89, 93), c.midiNoDraw)
        val half = dao.getAllHalfValved()
        assertEquals(keys.map { listOf(it.keyId, it.sortKey, it.name, it.midiNoBlow, it.midiNoDraw) },
            half.map { listOf(it.keyId, it.sortKey, it.name, it.midiNoBlow, it.midiNoDraw) })
    }

    @Test
    fun insertedKeyGetsNextId_andListsBySortKeyNotId() {
        val dao = dao()
        // Sort key 5 is below every seeded key, so the new row must list first even though its id
        // is the highest.
        val low = Harmonica(0, 5, "Test", ArrayList((40..49).toList()), ArrayList((50..59).toList()))
        // The keyId of 0 is not written; AUTOINCREMENT gives 23, after the 22 seeded rows.
        assertEquals(23L, dao.insertHarmonica(low))
        val first = dao.getAllHarmonica().first()
        assertEquals(listOf(23, 5, "Test", low.midiNoBlow, low.midiNoDraw),
            listOf(first.keyId, first.sortKey, first.name, first.midiNoBlow, first.midiNoDraw))
    }
}
