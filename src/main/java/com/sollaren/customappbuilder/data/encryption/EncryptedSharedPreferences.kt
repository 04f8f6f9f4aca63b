/*
 * Presents a SharedPreferences file whose boolean, int, long and string values are stored as
 * Base64 text of bytes from EncryptDecrypt, while floats and string sets pass through unchanged.
 * Writes go through EncryptedSharedPreferencesEditor, which encrypts and encodes them. The getters
 * here reverse that by Base64 decoding, decrypting and then parsing the text. Both sides must
 * share the same EncryptDecrypt for values to read back.
 */
package com.sollaren.customappbuilder.data.encryption

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

class EncryptedSharedPreferences(
    val context: Context,
    val name: String,
    private val encryptDecrypt: EncryptDecrypt
): SharedPreferences {

    private var sharedPreferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Reverses the editor's encryptString: the text is decoded with NO_WRAP, decrypted and read
     * back as UTF-8, so a value stored by putInt(42) comes back as "42".
     */
    private fun decryptString(encryptedText: String): String {
        val encryptedTextData = Base64.decode(encryptedText, Base64.NO_WRAP)
        val decryptedTextData = encryptDecrypt.decryptData(encryptedTextData)
        return String(decryptedTextData)
    }

    override fun contains(key: String): Boolean {
        return sharedPreferences.contains(key)
    }

    override fun edit(): SharedPreferences.Editor {
        return EncryptedSharedPreferencesEditor(sharedPreferences.edit(), encryptDecrypt)
    }

    /**
     * Returns the stored entries as they are, so values written by the encrypting put methods
     * appear in their Base64 form.
     */
    override fun getAll(): MutableMap<String, *> {
        return sharedPreferences.all
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        if (contains(key)) {
            val encryptedText: String? = sharedPreferences.getString(key, null)
            // A key holding an empty string yields false rather than defValue; only a missing key
            // yields defValue.
            return if (encryptedText.isNullOrEmpty()) false else decryptString(encryptedText).toBoolean()
        }
        return defValue
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return sharedPreferences.getFloat(key, defValue)
    }

    override fun getInt(key: String, defValue: Int): Int {
        if (contains(key)) {
            val encryptedText: String? = sharedPreferences.getString(key, null)
            // Decrypted text that is not a valid integer makes toInt throw NumberFormatException;
            // an empty stored value gives 0.
            return if (encryptedText.isNullOrEmpty()) 0 else decryptString(encryptedText).toInt()
        }
        return defValue
    }

    override fun getLong(key: String, defValue: Long): Long {
        if (contains(key)) {
            val encryptedText: String? = sharedPreferences.getString(key, null)
            return if (encryptedText.isNullOrEmpty()) 0L else decryptString(encryptedText).toLong()
        }
        return defValue
    }

    override fun getString(key: String, defValue: String?): String? {
        if (contains(key)) {
            val encryptedText: String? = sharedPreferences.getString(key, null)
            // An empty stored string is returned as is, because the editor writes empty strings
            // without encrypting them.
            return if (encryptedText.isNullOrEmpty()) encryptedText else decryptString(encryptedText)
        }
        return defValue
    }

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? {
        return sharedPreferences.getStringSet(key, defValues)
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
