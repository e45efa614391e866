package jp.elvirex.android.music.bendingtrainer.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import jp.elvirex.android.music.bendingtrainer.model.Harmonica
import jp.elvirex.android.music.bendingtrainer.model.HarmonicaHalfValved

/**
 * Reads and writes tbl_harmonica (see DatabaseOpenHelper for the columns).
 */
class DaoHarmonicaDb(private val db: SQLiteDatabase) {

    /**
     * Inserts one row; the id comes from AUTOINCREMENT, so harmonica.keyId is not written.
     * @return the new row id, or -1 when the insert failed
     */
    fun insertHarmonica(harmonica: Harmonica): Long {
        val values = ContentValues()
        values.put("sort_key", harmonica.sortKey)
        values.put("name", harmonica.name)
        for (i in 0..9) {
            values.put("midi_no_blow_${holeColumn(i)}", harmonica.midiNoBlow[i])
            values.put("midi_no_draw_${holeColumn(i)}", harmonica.midiNoDraw[i])
        }
        return db.insert("tbl_harmonica", null, values)
    }

    /**
     * Every row in sort_key order.
     */
    fun getAllHarmonica(): List<Harmonica> =
        selectAll { id, sortKey, name, blow, draw -> Harmonica(id, sortKey, name, blow, draw) }

    /**
     * The same rows as getAllHarmonica, as half-valved harmonicas.
     */
    fun getAllHalfValved(): List<HarmonicaHalfValved> =
        selectAll { id, sortKey, name, blow, draw -> HarmonicaHalfValved(id, sortKey, name, blow, draw) }

    private fun <T> selectAll(create: (Int, Int, String, ArrayList<Int>, ArrayList<Int>) -> T): List<T> {
        val list = ArrayList<T>()
        db.query("tbl_harmonica", null, null, null, null, null, "sort_key").use { c ->
            while (c.moveToNext()) {
                val blow = ArrayList<Int>()
                val draw = ArrayList<Int>()
                for (i in 0..9) {
                    blow.add(c.getInt(c.getColumnIndexOrThrow("midi_no_blow_${holeColumn(i)}")))
                    draw.add(c.getInt(c.getColumnIndexOrThrow("midi_no_draw_${holeColumn(i)}")))
                }
                list.add(
                    create(
                        c.getInt(c.getColumnIndexOrThrow("id")),
                        c.getInt(c.getColumnIndexOrThrow("sort_key")),
                        c.getString(c.getColumnIndexOrThrow("name")),
                        blow,
                        draw
                    )
                )
            }
        }
        return list
    }

    // hole index 0..9 -> column suffix "01".."10"
    private fun holeColumn(index: Int): String = (index + 1).toString().padStart(2, '0')
}
