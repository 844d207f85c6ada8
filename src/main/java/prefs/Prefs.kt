package prefs

import android.content.SharedPreferences
import rx.Emitter
import rx.Observable

/**
 * One typed value of the SharedPreferences, stored under [key]; a missing key reads as the
 * fallback given to the subclass.
 */
abstract class Pref<T>(internal val preferences: SharedPreferences, val key: String) {
    abstract fun get(): T

    abstract fun set(value: T)

    fun isSet(): Boolean = preferences.contains(key)
}

class BooleanPref(preferences: SharedPreferences, key: String, private val def: Boolean) : Pref<Boolean>(preferences, key) {
    override fun get(): Boolean = preferences.getBoolean(key, def)

    override fun set(value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    /** Stores the opposite of the current value and returns it. */
    fun toggle(): Boolean = (!get()).also { set(it) }
}

class IntPref(preferences: SharedPreferences, key: String, private val def: Int) : Pref<Int>(preferences, key) {
    override fun get(): Int = getOr(def)

    fun getOr(fallback: Int): Int = preferences.getInt(key, fallback)

    override fun set(value: Int) = preferences.edit().putInt(key, value).apply()
}

class LongPref(preferences: SharedPreferences, key: String, private val def: Long) : Pref<Long>(preferences, key) {
    override fun get(): Long = preferences.getLong(key, def)

    override fun set(value: Long) = preferences.edit().putLong(key, value).apply()
}

class StringPref(preferences: SharedPreferences, key: String, private val def: String?) : Pref<String?>(preferences, key) {
    override fun get(): String? = preferences.getString(key, def)

    override fun set(value: String?) = preferences.edit().putString(key, value).apply()
}

/** Stored as the constant's name; a name that no constant has reads as the fallback. */
class EnumPref<E : Enum<E>>(preferences: SharedPreferences, key: String, private val def: E, private val type: Class<E>) : Pref<E?>(preferences, key) {
    override fun get(): E? = preferences.getString(key, null)
            ?.let { name -> type.enumConstants.firstOrNull { it.name == name } } ?: def

    override fun set(value: E?) = preferences.edit().putString(key, value?.name).apply()
}

/** Emits the current value at once, then the value after each change of its key. */
fun <T> Pref<T>.asObservable(): Observable<T> = Observable.create({ emitter ->
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
        if (changedKey == key) emitter.onNext(get())
    }
    emitter.setCancellation { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    preferences.registerOnSharedPreferenceChangeListener(listener)
    emitter.onNext(get())
}, Emitter.BackpressureMode.LATEST)

/** Collects the writes of its fields and stores them together on [apply]. */
open class PrefsEditor(preferences: SharedPreferences) {
    val editor: SharedPreferences.Editor = preferences.edit()

    fun apply() = editor.apply()
}

abstract class EditField<E : PrefsEditor>(protected val editor: E, protected val key: String) {
    fun remove(): E = editor.also { it.editor.remove(key) }
}

class LongEditField<E : PrefsEditor>(editor: E, key: String) : EditField<E>(editor, key) {
    fun set(value: Long): E = editor.also { it.editor.putLong(key, value) }
}

class IntEditField<E : PrefsEditor>(editor: E, key: String) : EditField<E>(editor, key) {
    fun set(value: Int): E = editor.also { it.editor.putInt(key, value) }
}

class BooleanEditField<E : PrefsEditor>(editor: E, key: String) : EditField<E>(editor, key) {
    fun set(value: Boolean): E = editor.also { it.editor.putBoolean(key, value) }
}

class StringEditField<E : PrefsEditor>(editor: E, key: String) : EditField<E>(editor, key) {
    fun set(value: String?): E = editor.also { it.editor.putString(key, value) }
}
