/*
 * Creates and migrates the SQLite table that stores alarms. A fresh install runs onCreate, which
 * builds the latest schema directly. An older database runs onUpgrade, where each step is guarded
 * by oldVersion < n. The steps run in order, so a database several versions behind passes through
 * each intermediate step. Changes either add a column or rename, recreate, copy and drop the
 * table, and step 5 rewrites stored repeat values rather than the schema.
 */
package com.nordetra.nightclock.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.nordetra.nightclock.alarm.RepeatDays;

class AlarmDatabaseHelper extends SQLiteOpenHelper {




    AlarmDatabaseHelper(Context context) {

        // File name and schema version. Raising the version triggers onUpgrade, so a new version
        // needs a guarded step there and the same columns in onCreate.
        super(context, "DB", null, 7);

    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // Has to match what the upgrade chain produces, because new installs never run onUpgrade.
        String sql = "CREATE TABLE IF NOT EXISTS Alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "hour INTEGER, " +
                "minute INTEGER, " +
                "enabled INTEGER, " +
                "repeat INTEGER, " +
                "prealarm INTEGER, " +
                "skipUntil INTEGER, " +
                "oneTime INTEGER DEFAULT 0 NOT NULL CHECK (oneTime in (0,1))," +
                "ringtone TEXT);";

        db.execSQL(sql);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.i("Nightclock Database", "Upgrading Database from Version " + oldVersion + " to Version " + newVersion);

        // upgrade to 2
        if (oldVersion < 2) {

            // Removes any earlier tmp_alarms so the rename below cannot hit an existing name.
            db.execSQL("DROP TABLE IF EXISTS tmp_alarms;");
            db.execSQL("ALTER TABLE Alarms RENAME TO tmp_alarms;");

            String sql = "CREATE TABLE Alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT, " +
                    "hour INTEGER, " +
                    "minute INTEGER, " +
                    "enabled INTEGER, " +
                    "repeat INTEGER, " +
                    "prealarm INTEGER, " +
                    "days TEXT);";

            db.execSQL(sql);

            // SELECT * copies by column position, so tmp_alarms must have the same column count
            // and order as the new eight-column table.
            String restoreDataSQL = "INSERT INTO Alarms SELECT * FROM tmp_alarms;";
            db.execSQL(restoreDataSQL);

            db.execSQL("DROP TABLE tmp_alarms;");

            Log.i("Nightclock Database", "Update to Version 2 finished");

        }

        // upgrade to 3
        if (oldVersion < 3) {

            db.execSQL("DROP TABLE IF EXISTS tmp_alarms;");
            db.execSQL("ALTER TABLE Alarms RENAME TO tmp_alarms");

            String sql = "CREATE TABLE Alarms " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT, " +
                    "hour INTEGER, " +
                    "minute INTEGER, " +
                    "enabled INTEGER, " +
                    "repeat INTEGER, " +
                    "prealarm INTEGER);";

            db.execSQL(sql);

            // Naming the columns lets the version 2 days column be left behind instead of copied.
            String restoreDataSQL = "INSERT INTO Alarms (_id, name, hour, minute, enabled, repeat, prealarm) SELECT _id, name, hour, minute, enabled, repeat, prealarm FROM tmp_alarms;";
            db.execSQL(restoreDataSQL);

            db.execSQL("DROP TABLE tmp_alarms;");

            Log.i("Nightclock Database", "Update to Version 3 finished");

        }

        // upgrade to 4
        if (oldVersion < 4) {

            // Any SQLiteException from adding the column is swallowed, so the upgrade continues
            // and the version 4 log line is written either way.
            try {
                String addColumnSQL = "ALTER TABLE Alarms " +
                        "ADD COLUMN skipUntil INTEGER DEFAULT 0;";

                db.execSQL(addColumnSQL);

            } catch (SQLiteException e) {

                // ignored

            }

            Log.i("Nightclock Database", "Update to Version 4 finished");

        }

        // upgrade to 5
        if (oldVersion < 5) {

            // get id & repeat data
            final Cursor dataCursor = db.query("Alarms", new String[]{"_id", "repeat"}, null, null, null, null, null);

            // Reused for every row; each pass overwrites its single repeat entry before updating
            // that row by id.
            final ContentValues values = new ContentValues();

            while (dataCursor.moveToNext()) {

                final long alarmId = dataCursor.getLong(dataCursor.getColumnIndex("_id"));
                final int repeatDays = dataCursor.getInt(dataCursor.getColumnIndex("repeat"));
                // Converts the stored bit mask into the layout that RepeatDays.toShiftedMask
                // produces.
                final int shiftedRepeatDays = RepeatDays.toShiftedMask(repeatDays);

                values.put("repeat", shiftedRepeatDays);

                db.update("Alarms", values, "_id = ?", new String[]{String.valueOf(alarmId)});

            }

            dataCursor.close();

            Log.i("Nightclock Database", "Update to Version 5 finished");

        }

        // upgrade to 6
        if (oldVersion < 6) {

            // NOT NULL with a DEFAULT lets SQLite add the column to existing rows, which all get
            // 0. The CHECK keeps values to 0 or 1.
            db.execSQL("ALTER TABLE Alarms ADD COLUMN oneTime INTEGER DEFAULT 0 NOT NULL CHECK (oneTime in (0,1));");

        }

        // upgrade to 7
        if (oldVersion < 7) {

            // Text with no default, so alarms that existed before version 7 hold NULL here.
            db.execSQL("ALTER TABLE Alarms ADD COLUMN ringtone TEXT;");

        }

    }

}
