/*
 * Stores alarms in an SQLite "Alarms" table and serves them as direct queries and as an Rx stream,
 * with one instance per process built from the application context. Every write ends in
 * publishChange, which ticks a BehaviorSubject so observeAlarms subscribers re-read the whole
 * table, flags backup data as changed, and can ask the application's AlarmService to reschedule.
 * Also exports and restores alarms and default shared preferences under external storage: alarms
 * as semicolon-separated lines, and preferences as a Java-serialized map that is read back through
 * a class allow-list.
 */
package com.nordetra.nightclock.content

import android.app.backup.BackupManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.BaseColumns
import com.nordetra.nightclock.NightclockApplication
import com.nordetra.nightclock.alarm.Alarm
import com.nordetra.nightclock.alarm.AlarmService
import com.nordetra.nightclock.alarm.AlarmTone
import com.nordetra.nightclock.ensureParentDirectory
import org.jetbrains.anko.db.LongParser
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.StringParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.transaction
import org.jetbrains.anko.db.update
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subjects.Subject
import rx.util.async.Async
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass

class AlarmStore private constructor(context: Context) : AlarmRepository {

    companion object {
        /**
         * Volatile so that a thread passing the unlocked null check sees a fully constructed
         * store.
         */
        private @Volatile var instance: AlarmStore? = null

        @JvmStatic
        fun getInstance(context: Context): AlarmStore {
            // The outer check skips the lock once the store exists, and the inner one stops two
            // threads that both saw null from building two stores.
            if (instance ==  null) {
                synchronized(AlarmStore::class.java) {
                    if (instance ==  null)
                        instance = AlarmStore(context)
                }
            }
            return instance!!
        }
    }

    /**
     * Only the application context is kept, because the singleton outlives whatever context is
     * passed to getInstance.
     */
    private val context: Context = context.applicationContext

    /**
     * Null when the application object is not a NightclockApplication, and publishChange then
     * skips rescheduling.
     */
    private val alarmRegistrar: AlarmService? by lazy {
        (this.context as? NightclockApplication)?.alarmRegistrar
    }

    private val db: SQLiteDatabase by lazy {
        AlarmDatabaseHelper(this.context).writableDatabase
    }

    /**
     * Seeded with Unit so every new subscriber gets the current list at once, and each later
     * onNext re-queries the whole table. Serialized, as saves on several io threads publish at once.
     */
    private val changeObservable: Subject<Unit, Unit> = BehaviorSubject.create(Unit).toSerialized()

    /**
     * subscribeOn puts the first read, triggered by the seed, on io. Later reads run in map on
     * whichever thread calls publishChange.
     */
    override fun observeAlarms(): Observable<List<Alarm>> =
        changeObservable
            .map { getAlarms() }
            .subscribeOn(Schedulers.io())

    override fun getAlarm(id: Long): Alarm? {
        return db.select("Alarms").whereArgs("_id = {id}", "id" to id).parseOpt(AlarmRowMapper)
    }

    override fun getAlarms(): List<Alarm> {
        return db.select("Alarms").parseList(AlarmRowMapper)
    }

    /**
     * nextTriggerTime is not among the columns toContentValues writes, so the ordering is done in
     * memory over all qualifying rows.
     */
    override fun getNextAlarm(): Alarm? {
        // Picks the enabled, unskipped alarm with the earliest nextTriggerTime, or null when none
        // qualifies.
        return db.select("Alarms")
            .whereArgs("enabled > 0 AND (skipUntil <= {now} OR skipUntil IS NULL)", "now" to System.currentTimeMillis())
            .parseList(AlarmRowMapper)
            .sortedBy { it.nextTriggerTime }
            .firstOrNull()
    }

    /**
     * Returns 0 when no row has a positive skipUntil.
     */
    override fun getEarliestSkipUntil(): Long {
        return db.select("Alarms", "skipUntil")
            .whereArgs("skipUntil > 0 AND skipUntil IS NOT NULL")
            .orderBy("skipUntil", SqlOrderDirection.ASC).limit(1)
            .parseOpt(LongParser) ?: 0L
    }

    /**
     * A negative alarmId puts no _ID, and its update matches no row, so the insert assigns a new
     * id. Alarm 5 with an existing row updates and returns 5. If row 5 was deleted, the insert
     * recreates it with _ID 5.
     */
    override fun upsertAlarm(alarm: Alarm): Long {
        val values = alarm.toContentValues()

        if (alarm.alarmId >= 0)
            values.put(BaseColumns._ID, alarm.alarmId)

        val id = if (db.update("Alarms", values, BaseColumns._ID + " = ?", arrayOf(alarm.alarmId.toString())) > 0)
            alarm.alarmId
        else
            db.insert("Alarms", "", values)

        // Published even when insert returned -1 for a failed write.
        publishChange(true)

        return id
    }

    /**
     * Async.start begins the write at once on io, not when the result is subscribed to.
     */
    override fun insertAlarm(alarm: Alarm): Observable<Long> =
        Async.start({ upsertAlarm(alarm) }, Schedulers.io())

    /**
     * With broadcastChange false, observers and backup are still notified, and only the reschedule
     * is skipped.
     */
    fun updateAlarmValues(alarmId: Long, values: ContentValues, broadcastChange: Boolean): Observable<Unit> = Async.start({
        db.update("Alarms", values, BaseColumns._ID + " = ?", arrayOf(alarmId.toString()))
        publishChange(broadcastChange)
    }, Schedulers.io())

    /**
     * Publishes only when a row was removed, so deleting an unsaved alarm changes nothing.
     */
    override fun deleteAlarm(alarm: Alarm): Observable<Unit> = Async.start({
        val count = db.delete("Alarms", "_id = {id}", "id" to alarm.alarmId)

        if (count > 0)
            publishChange(true)
    }, Schedulers.io())

    /**
     * Resets expired skips to 0 so that they read as unskipped. Rows with NULL skipUntil do not
     * match. Runs on the caller's thread and does not reschedule.
     */
    override fun refresh() {
        db.update("Alarms", "skipUntil" to 0L)
            .whereArgs("skipUntil <= {time}", "time" to System.currentTimeMillis())
            .exec()

        publishChange(false)
    }

    /**
     * alarmId is left out, because upsertAlarm adds _ID itself. These columns must stay in step
     * with AlarmRowMapper and parseBackupLine.
     */
    private fun Alarm.toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("name", label)
        values.put("hour", hour)
        values.put("minute", minute)
        values.put("enabled", if (isEnabled) 1 else 0)
        values.put("repeat", repeat.enabledMask)
        values.put("prealarm", if (isPrealarm) 1 else 0)
        values.put("skipUntil", skipUntil)
        values.put("oneTime", if (isOneTime) 1 else 0)
        values.put("ringtone", ringtone?.uri);
        return values
    }

    /**
     * Observers re-query first, then the backup manager is told, then the alarm service
     * reschedules if asked to.
     */
    private fun publishChange(notifyApp: Boolean) {
        changeObservable.onNext(Unit)

        BackupManager.dataChanged(context.packageName)

        if (notifyApp) {
            alarmRegistrar?.reschedule()
        }
    }

    private object AlarmRowMapper : MapRowParser<Alarm> {
        override fun parseRow(columns: Map<String, Any?>): Alarm {
            // SQLite integer columns arrive as Long, so each is cast to Long and narrowed to Int
            // where Alarm needs it.
            val alarm = Alarm(columns["_id"] as Long)

            with (alarm) {
                label = columns["name"] as String?
                hour = (columns["hour"] as Long).toInt()
                minute = (columns["minute"] as Long).toInt()
                isEnabled = columns["enabled"] as Long != 0L
                repeat.enabledMask = (columns["repeat"] as Long).toInt()
                isPrealarm = columns["prealarm"] as Long != 0L
                skipUntil = columns["skipUntil"] as Long
                isOneTime = columns["oneTime"] as Long != 0L
                // A NULL ringtone stays null rather than becoming an AlarmTone.
                ringtone = columns["ringtone"]?.let { AlarmTone(it as String) }
            }

            return alarm
        }
    }

    /**
     * Null when no row has this id or its name is NULL.
     */
    fun getAlarmName(id: Long): String? {
        return db.select("Alarms", "name").whereArgs("_id = {id}", "id" to id).parseOpt(StringParser)
    }

    /**
     * Although the target file is named prefs.xml, the content is a Java object stream of the
     * whole preference map, and it replaces any existing file.
     */
    @Throws(IOException::class)
    fun writePrefsBackup(backupFile: File) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val prefs = sp.all

        backupFile.ensureParentDirectory()

        ObjectOutputStream(FileOutputStream(backupFile)).use {
            it.writeObject(prefs)
        }
    }

    /**
     * Number is listed because Integer, Long and Float carry it as their superclass descriptor.
     * The set types hold string-set preferences.
     */
    private val prefsBackupClasses = setOf(
        "java.util.HashMap",
        "java.util.LinkedHashMap",
        "java.util.HashSet",
        "java.util.LinkedHashSet",
        "java.lang.Boolean",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Float",
        "java.lang.Number",
        "java.lang.String"
    )

    private fun openPrefsBackup(backupFile: File): ObjectInputStream =
        object : ObjectInputStream(FileInputStream(backupFile)) {
            // Called for every class descriptor in the stream, superclasses included, so any other
            // class stops the read with InvalidClassException.
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                if (desc.name !in prefsBackupClasses)
                    throw InvalidClassException(desc.name, "unexpected class in preferences backup")
                return super.resolveClass(desc)
            }
        }

    /**
     * Replaces all preferences: clear, then put each value. A null map returns before anything is
     * cleared. Values of types outside the when, such as string sets, are dropped. apply writes
     * asynchronously.
     */
    fun readPrefsBackup(backupFile: File) {
        val prefs = openPrefsBackup(backupFile).use {
            it.readObject() as Map<String, Any?>?
        } ?: return

        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()

        editor.clear()

        for ((key, value) in prefs) {
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int     -> editor.putInt     (key, value)
                is Long    -> editor.putLong    (key, value)
                is Float   -> editor.putFloat   (key, value)
                is String  -> editor.putString  (key, value)
            }
        }

        editor.apply()
    }

    // Writes one alarm per line, fields separated by ';'; the label is URI-encoded, so a ';' or a
    // line break in it stays inside its field.
    fun exportBackup() {
        // This folder path is shared with restoreFromBackup.
        val backupFolder = File(Environment.getExternalStorageDirectory(), "backup/apps/Nightclock")
        val alarmsFile     = File(backupFolder, "alarms")
        alarmsFile.ensureParentDirectory()
        // Preferences are written first, so if that write throws, no alarms file is written.
        writePrefsBackup(File(backupFolder, "prefs.xml"))

        val alarms = getAlarms()

        alarmsFile.bufferedWriter().use {
            for (alarm in alarms) {
                // The field order is what parseBackupLine reads. Alarm 5 named "Wake up" at 7:30,
                // enabled, with mask 31, no prealarm, skipUntil 0 and no ringtone gives
                // "5;Wake%20up;7;30;1;31;0;0;". isOneTime is not written, and a null label comes
                // out as an empty field.
                arrayOf(
                    alarm.alarmId,
                    Uri.encode(alarm.label),
                    alarm.hour,
                    alarm.minute,
                    if (alarm.isEnabled) 1 else 0,
                    alarm.repeat.enabledMask,
                    if (alarm.isPrealarm) 1 else 0,
                    alarm.skipUntil,
                    alarm.ringtone?.uri
                ).joinTo(it, separator = ";") { value -> value?.toString() ?: "" }

                it.write("\n")
            }
        }
    }

    /**
     * Returns false, changing nothing, unless both files exist. Preferences are replaced before
     * the alarm transaction, so a corrupt alarms file rolls back the table but leaves the restored
     * preferences in place.
     */
    fun restoreFromBackup(): Boolean {
        val backupFolder = File(Environment.getExternalStorageDirectory().path, "backup/apps/Nightclock")
        val prefFile       = File(backupFolder, "prefs.xml")
        val alarmsFile     = File(backupFolder, "alarms")

        if (!prefFile.exists() || !alarmsFile.exists())
            return false

        readPrefsBackup(prefFile)

        db.transaction {
            // Existing alarms are cleared so that the ids from the file can be inserted unchanged.
            delete("Alarms", null, null)

            // A blank line splits into one empty field, which fails toInt and aborts the restore
            // with IOException.
            alarmsFile.forEachLine {
                val values = it.parseBackupLine()
                insert("Alarms", "", values)
            }
        }

        publishChange(true)

        return true
    }

    /**
     * Fields 7 and 8 are optional, so "3;Nap;14;0;1;0;0" loads with skipUntil and ringtone left to
     * the column defaults. oneTime is never set from a backup line.
     */
    private fun String.parseBackupLine(): ContentValues {
        val fields = split(";")
        val values = ContentValues()

        try {
            values.put(BaseColumns._ID, fields[0].toInt())
            values.put("name", Uri.decode(fields[1]))
            values.put("hour", fields[2].toInt())
            values.put("minute", fields[3].toInt())
            values.put("enabled", fields[4].toInt())
            values.put("repeat", fields[5].toInt())
            values.put("prealarm", fields[6].toInt())
            if (fields.size > 7) values.put("skipUntil", fields[7].toLong())
            // An empty ringtone field is stored as NULL, matching what AlarmRowMapper reads as no
            // ringtone.
            if (fields.size > 8) values.put("ringtone", fields[8].let { if (it.isEmpty()) null else it })
        }
        catch (e: NumberFormatException) {
            throw IOException("backup corrupted", e)
        }
        catch (e: IndexOutOfBoundsException) {
            throw IOException("backup corrupted", e)
        }

        return values
    }

}
