/*
 * Property delegate over SharedPreferences. The type of the default picks the getter and setter,
 * so only String, Boolean and Long are supported.
 */
package com.pridador.baselib.util

import android.content.Context
import android.content.SharedPreferences
import com.pridador.video.application.MeiShiApplication
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property stored under [name] in the preferences file [prefName] (default: the app's default
 * preferences file); every access reads or writes the file.
 */
class Preference<T>(
    private val name: String,
    private val default: T,
    private val prefName: String = MeiShiApplication.instance.packageName + "_preferences"
) : ReadWriteProperty<Any?, T> {

    /**
     * Fetched on each access. Both this getter and the default prefName read
     * MeiShiApplication.instance, which exists only after the application's onCreate.
     */
    private val prefs: SharedPreferences
        get() = MeiShiApplication.instance.getSharedPreferences(prefName, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(prefs) {
        // A null default, or a default of any other type, throws here.
        when (default) {
            is String -> getString(name, default)
            is Boolean -> getBoolean(name, default)
            is Long -> getLong(name, default)
            else -> throw IllegalArgumentException("Unsupported preference type")
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        with(prefs.edit()) {
            // A value of any other type writes nothing, though apply still runs.
            when (value) {
                is String -> putString(name, value)
                is Boolean -> putBoolean(name, value)
                is Long -> putLong(name, value)
            }
            // apply updates memory at once and writes to disk in the background, so a read right
            // after sees the new value.
            apply()
        }
    }

    /**
     * After removal, reads return the default again.
     */
    fun delete() {
        prefs.edit().remove(name).apply()
    }
}
