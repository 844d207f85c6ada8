/*
 * Stand-in for the parts of Anko SQLite (org.jetbrains.anko.db, not served by any registry here)
 * that AlarmStore calls: a select/update/delete builder whose "{name}" placeholders become bound
 * parameters, row parsers and transactions over android.database.sqlite.SQLiteDatabase.
 */
package org.jetbrains.anko.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

/** Hands on the one column's value as it is; a NULL stays null. */
private class SingleColumnParser<out T> : RowParser<T> {
    @Suppress("UNCHECKED_CAST")
    override fun parseRow(columns: Array<Any?>): T {
        require(columns.size == 1) { "Expected one column, got ${columns.size}" }
        return columns[0] as T
    }
}

val LongParser: RowParser<Long> = SingleColumnParser()
val StringParser: RowParser<String> = SingleColumnParser()

enum class SqlOrderDirection { ASC, DESC }

/** Replaces each "{name}" in [where] by "?" and returns the matching values in that order. */
private fun bindNamed(where: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val values = args.toMap()
    val bound = ArrayList<String>()
    val sql = Regex("\\{(\\w+)\\}").replace(where) { match ->
        val name = match.groupValues[1]
        bound += (values[name] ?: throw IllegalArgumentException("No value for {$name}")).toString()
        "?"
    }
    return sql to bound.toTypedArray()
}

private fun Cursor.values(): Array<Any?> = Array(columnCount) { i ->
    when (getType(i)) {
        Cursor.FIELD_TYPE_INTEGER -> getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
        Cursor.FIELD_TYPE_STRING -> getString(i)
        Cursor.FIELD_TYPE_BLOB -> getBlob(i)
        else -> null
    }
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val table: String, private val columns: Array<out String>) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null
    private var orderBy: String? = null
    private var limit: String? = null

    /**
     * Each value goes to SQLite as a bound string parameter, while Anko writes the values into the
     * SQL text as literals.
     */
    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder = apply {
        val (sql, bound) = bindNamed(select, args)
        selection = sql
        selectionArgs = bound
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder = apply {
        orderBy = "$value ${direction.name}"
    }

    fun limit(count: Int): SelectQueryBuilder = apply { limit = count.toString() }

    private fun <T> rows(parse: (Cursor) -> T): List<T> =
            db.query(table, if (columns.isEmpty()) null else columns, selection, selectionArgs, null, null, orderBy, limit).use { cursor ->
                val result = ArrayList<T>()
                while (cursor.moveToNext()) result += parse(cursor)
                result
            }

    /**
     * This takes the first of any number of rows, while Anko's parseOpt throws when the query
     * yields more than one row.
     */
    fun <T : Any> parseOpt(parser: RowParser<T>): T? = rows { parser.parseRow(it.values()) }.firstOrNull()

    fun <T : Any> parseOpt(parser: MapRowParser<T>): T? = parseList(parser).firstOrNull()

    fun <T : Any> parseList(parser: MapRowParser<T>): List<T> = rows { cursor ->
        parser.parseRow(cursor.columnNames.zip(cursor.values()).toMap())
    }
}

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val table: String, private val values: Array<out Pair<String, Any?>>) {
    private var where: String? = null
    private var whereArgs: Array<String>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder = apply {
        val (sql, bound) = bindNamed(select, args)
        where = sql
        whereArgs = bound
    }

    fun exec(): Int {
        val contentValues = ContentValues()
        for ((key, value) in values) {
            // Any other type is stored as its toString text, so a ByteArray becomes text rather
            // than a blob; Anko stores byte arrays, floats and shorts natively and throws on
            // unsupported types.
            when (value) {
                null -> contentValues.putNull(key)
                is Long -> contentValues.put(key, value)
                is Int -> contentValues.put(key, value)
                is Boolean -> contentValues.put(key, value)
                is Double -> contentValues.put(key, value)
                else -> contentValues.put(key, value.toString())
            }
        }
        return db.update(table, contentValues, where, whereArgs)
    }
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
        SelectQueryBuilder(this, tableName, columns)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
        UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val (sql, bound) = bindNamed(whereClause, args)
    return delete(tableName, sql, bound)
}

fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}
