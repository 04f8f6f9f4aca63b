/*
 * Wraps a platform SharedPreferences.Editor so that boolean, int and long values are first turned
 * into text. Those values and non-empty strings are encrypted with EncryptDecrypt and stored as
 * NO_WRAP Base64 strings. Floats, string sets, removals and clears pass straight through. Each
 * mutator returns this wrapper, so chained calls keep encrypting, and nothing is written until
 * apply or commit reaches the wrapped editor.
 */
package com.sollaren.customappbuilder.data.encryption

import android.content.SharedPreferences
import android.util.Base64

class EncryptedSharedPreferencesEditor(
    private val sharedPreferencesEditor: SharedPreferences.Editor,
    private val encryptDecrypt: EncryptDecrypt
) : SharedPreferences.Editor {
    /**
     * For example, putLong(key, 7) sends "7" as UTF-8 bytes to encryptData and stores the Base64
     * of the result as a string entry.
     */
    private fun encryptString(text: String): String {
        val encrypted = encryptDecrypt.encryptData(text.toByteArray())
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    override fun apply() {
        sharedPreferencesEditor.apply()
    }

    override fun clear(): SharedPreferences.Editor {
        sharedPreferencesEditor.clear()
        return this
    }

    override fun commit(): Boolean {
        return sharedPreferencesEditor.commit()
    }

    override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
        sharedPreferencesEditor.putString(key, encryptString(value.toString()))
        return this
    }

    override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
        sharedPreferencesEditor.putFloat(key, value)
        return this
    }

    override fun putInt(key: String, value: Int): SharedPreferences.Editor {
        sharedPreferencesEditor.putString(key, encryptString(value.toString()))
        return this
    }

    override fun putLong(key: String, value: Long): SharedPreferences.Editor {
        sharedPreferencesEditor.putString(key, encryptString(value.toString()))
        return this
    }

    override fun putString(key: String, value: String?): SharedPreferences.Editor {
        // Null and empty values skip encryption. The platform editor treats a null string as
        // removal of the key, and an empty string is stored plainly so the reader can return it
        // unchanged.
        if (!value.isNullOrEmpty()) sharedPreferencesEditor.putString(key, encryptString(value)) else sharedPreferencesEditor.putString(key, value)
        return this
    }

    override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor {
        sharedPreferencesEditor.putStringSet(key, values)
        return this
    }

    override fun remove(key: String): SharedPreferences.Editor {
        sharedPreferencesEditor.remove(key)
        return this
    }
}
