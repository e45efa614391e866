/*
 * Creates the SQLite table of harmonica tunings and fills it the first time the database is
 * created. SQLiteOpenHelper calls onCreate only when the database file does not exist yet;
 * onCreate runs the table DDL and then inserts 22 preset harmonicas through DaoHarmonicaDb, which
 * writes on the same database handle. Each row stores ten blow and ten draw note numbers, one per
 * hole. The table must be created before the inserts, because the DAO writes into tbl_harmonica.
 */
package jp.elvirex.android.music.bendingtrainer.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import jp.elvirex.android.music.bendingtrainer.model.Harmonica

/**
 * Owns the schema and seed data; callers open the database through the inherited
 * getReadableDatabase or getWritableDatabase.
 */
class DatabaseOpenHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        /**
         * Renaming this makes the helper open a different file, so rows saved under the old name
         * would no longer be read.
         */
        const val DATABASE_NAME = "db_harmonica"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on devices that already have a
         * version 1 database, instead of onCreate.
         */
        const val DATABASE_VERSION = 1
    }

    /**
     * The ten blow and ten draw columns, suffixed 01 to 10, match the ten-entry lists seeded
     * below. IF NOT EXISTS keeps a repeated execution from raising an error.
     */
    val HARMONICA_CREATE =
        """ CREATE TABLE IF NOT EXISTS tbl_harmonica (
                 id INTEGER PRIMARY KEY AUTOINCREMENT
                ,sort_key INTEGER
                ,name TEXT
                ,midi_no_blow_01 INTEGER
                ,midi_no_blow_02 INTEGER
                ,midi_no_blow_03 INTEGER
                ,midi_no_blow_04 INTEGER
                ,midi_no_blow_05 INTEGER
                ,midi_no_blow_06 INTEGER
                ,midi_no_blow_07 INTEGER
                ,midi_no_blow_08 INTEGER
                ,midi_no_blow_09 INTEGER
                ,midi_no_blow_10 INTEGER
                ,midi_no_draw_01 INTEGER
                ,midi_no_draw_02 INTEGER
                ,midi_no_draw_03 INTEGER
                ,midi_no_draw_04 INTEGER
                ,midi_no_draw_05 INTEGER
                ,midi_no_draw_06 INTEGER
                ,midi_no_draw_07 INTEGER
                ,midi_no_draw_08 INTEGER
                ,midi_no_draw_09 INTEGER
                ,midi_no_draw_10 INTEGER
                );"""

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        TODO("not implemented")
    }

    /**
     * Table creation must come first; reversing these calls would insert into a table that does
     * not exist yet.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        createTables(db)
        insertInitialData(db)
    }

    private fun createTables(db: SQLiteDatabase?) {
        // A null handle is skipped without error, and insertInitialData also returns on null, so
        // neither a table nor rows are produced.
        db?.let {
            it.execSQL(HARMONICA_CREATE)
        }
    }

    private fun insertInitialData(db: SQLiteDatabase?) {
        db ?: return

        // Uses the handle given to onCreate, because SQLiteOpenHelper does not allow
        // getWritableDatabase to be called from inside onCreate.
        val daoHarmonicaDb = DaoHarmonicaDb(db)

        // The list order is the insert order, and the second constructor argument rises by 10 from
        // 10 to 220 along it.
        val harmonicaList = arrayListOf<Harmonica>()
        // Every preset is the C preset shifted by one whole number. High G is C plus 7: blow hole
        // 1 goes from 60 to 67 and draw hole 1 from 62 to 69.
        harmonicaList.add(
            Harmonica(
                0,
                10, "High G",
                arrayListOf(67, 71, 74, 79, 83, 86, 91, 95, 98, 103),
                arrayListOf(69, 74, 78, 81, 84, 88, 90, 93, 96, 100)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                20, "F#",
                arrayListOf(66, 70, 73, 78, 82, 85, 90, 94, 97, 102),
                arrayListOf(68, 73, 77, 80, 83, 87, 89, 92, 95, 99)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                30, "F",
                arrayListOf(65, 69, 72, 77, 81, 84, 89, 93, 96, 101),
                arrayListOf(67, 72, 76, 79, 82, 86, 88, 91, 94, 98)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                40, "E",
                arrayListOf(64, 68, 71, 76, 80, 83, 88, 92, 95, 100),
                arrayListOf(66, 71, 75, 78, 81, 85, 87, 90, 93, 97)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                50, "E♭",
                arrayListOf(63, 67, 70, 75, 79, 82, 87, 91, 94, 99),
                arrayListOf(65, 70, 74, 77, 80, 84, 86, 89, 92, 96)
            )
        )
        // Same as C plus 2, for example blow 60 to 62 and draw 71 to 73.
        harmonicaList.add(
            Harmonica(
                0,
                60, "D",
                arrayListOf(62, 66, 69, 74, 78, 81, 86, 90, 93, 98),
                arrayListOf(64, 69, 73, 76, 79, 83, 85, 88, 91, 95)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                70, "D♭",
                arrayListOf(61, 65, 68, 73, 77, 80, 85, 89, 92, 97),
                arrayListOf(63, 68, 72, 75, 78, 82, 84, 87, 90, 94)
            )
        )
        // Reference preset: blow 60, 64, 67 and so on, draw 62, 67, 71 and so on. Every other
        // entry equals these lists with the same offset added to each value.
        harmonicaList.add(
            Harmonica(
                0,
                80, "C",
                arrayListOf(60, 64, 67, 72, 76, 79, 84, 88, 91, 96),
                arrayListOf(62, 67, 71, 74, 77, 81, 83, 86, 89, 93)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                90, "B(H)",
                arrayListOf(59, 63, 66, 71, 75, 78, 83, 87, 90, 95),
                arrayListOf(61, 66, 70, 73, 76, 80, 82, 85, 88, 92)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                100, "B♭",
                arrayListOf(58, 62, 65, 70, 74, 77, 82, 86, 89, 94),
                arrayListOf(60, 65, 69, 72, 75, 79, 81, 84, 87, 91)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                110, "A",
                arrayListOf(57, 61, 64, 69, 73, 76, 81, 85, 88, 93),
                arrayListOf(59, 64, 68, 71, 74, 78, 80, 83, 86, 90)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                120, "A♭",
                arrayListOf(56, 60, 63, 68, 72, 75, 80, 84, 87, 92),
                arrayListOf(58, 63, 67, 70, 73, 77, 79, 82, 85, 89)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                130, "G",
                arrayListOf(55, 59, 62, 67, 71, 74, 79, 83, 86, 91),
                arrayListOf(57, 62, 66, 69, 72, 76, 78, 81, 84, 88)
            )
        )
        // Low F is C minus 7 (blow hole 1 is 53), which is 12 below the F entry at plus 5 (blow
        // hole 1 is 65).
        harmonicaList.add(
            Harmonica(
                0,
                140, "Low F",
                arrayListOf(53, 57, 60, 65, 69, 72, 77, 81, 84, 89),
                arrayListOf(55, 60, 64, 67, 70, 74, 76, 79, 82, 86)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                150, "Low E",
                arrayListOf(52, 56, 59, 64, 68, 71, 76, 80, 83, 88),
                arrayListOf(54, 59, 63, 66, 69, 73, 75, 78, 81, 85)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                160, "Low E♭",
                arrayListOf(51, 55, 58, 63, 67, 70, 75, 79, 82, 87),
                arrayListOf(53, 58, 62, 65, 68, 72, 74, 77, 80, 84)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                170, "Low D",
                arrayListOf(50, 54, 57, 62, 66, 69, 74, 78, 81, 86),
                arrayListOf(52, 57, 61, 64, 67, 71, 73, 76, 79, 83)
            )
        )
        // Low C is C minus 12: blow hole 1 is 48 and draw hole 1 is 50.
        harmonicaList.add(
            Harmonica(
                0,
                180, "Low C",
                arrayListOf(48, 52, 55, 60, 64, 67, 72, 76, 79, 84),
                arrayListOf(50, 55, 59, 62, 65, 69, 71, 74, 77, 81)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                190, "Low B♭",
                arrayListOf(46, 50, 53, 58, 62, 65, 70, 74, 77, 82),
                arrayListOf(48, 53, 57, 60, 63, 67, 69, 72, 75, 79)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                200, "Low A",
                arrayListOf(45, 49, 52, 57, 61, 64, 69, 73, 76, 81),
                arrayListOf(47, 52, 56, 59, 62, 66, 68, 71, 74, 78)
            )
        )
        harmonicaList.add(
            Harmonica(
                0,
                210, "Low G",
                arrayListOf(43, 47, 50, 55, 59, 62, 67, 71, 74, 79),
                arrayListOf(45, 50, 54, 57, 60, 64, 66, 69, 72, 76)
            )
        )
        // Lowest preset, C minus 19: blow hole 1 is 41 and draw hole 1 is 43, so every stored
        // value stays between 41 and 103.
        harmonicaList.add(
            Harmonica(
                0,
                220, "Low-Low F",
                arrayListOf(41, 45, 48, 53, 57, 60, 65, 69, 72, 77),
                arrayListOf(43, 48, 52, 55, 58, 62, 64, 67, 70, 74)
            )
        )

        // Stop at the first failed insert
        for (harmonica in harmonicaList) {
            // A negative result from insertHarmonica counts as a failure. The presets after the
            // failing one are not inserted, and the rows already written are kept as they are.
            if (daoHarmonicaDb.insertHarmonica(harmonica) < 0) break
        }

    }
}
