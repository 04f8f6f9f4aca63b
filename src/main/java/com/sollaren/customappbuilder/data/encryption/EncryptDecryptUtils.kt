/*
 * Converts a HashMap to JSON with the given Gson, encrypts it into Base64 text through the given
 * EncryptDecrypt, and reverses the process. Both methods catch security, IO and argument errors,
 * log them, and return an empty value instead of throwing. Callers therefore cannot tell a failure
 * apart from an empty map. decryptHashMap needs data produced by encryptHashMap, or by any
 * encryptToBase64String call on JSON, using the same key alias.
 */
package com.sollaren.customappbuilder.data.encryption

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.slf4j.LoggerFactory
import java.io.IOException
import java.security.GeneralSecurityException

class EncryptDecryptUtils {
    companion object {
        private val Log = LoggerFactory.getLogger(EncryptDecryptUtils::class.java)

        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun <K, V> decryptHashMap(
            encryptedData: String?,
            encryptDecrypt: EncryptDecrypt,
            gson: Gson
        ): HashMap<K, V> {
            // Null or empty input is logged and falls through to the empty map at the end, without
            // calling the cipher.
            try {
                if (encryptedData.isNullOrEmpty()) {
                    Log.error("decryptHashMap(): Encrypted data is null or empty")
                } else {
                    val decryptedData = encryptDecrypt.decryptFromBase64String(encryptedData)
                    // K and V are erased at runtime, so the TypeToken gives Gson only the declared
                    // shape. Numeric JSON values may come back as Double rather than the caller's
                    // V type.
                    return gson.fromJson<Any>(
                        decryptedData,
                        object :
                            TypeToken<HashMap<K, V>>() {}.type
                    ) as HashMap<K, V>
                }
            } catch (e: GeneralSecurityException) {
                Log.error("decryptHashMap()", e)
            } catch (e: IOException) {
                Log.error("decryptHashMap()", e)
            } catch (e: IllegalArgumentException) {
                Log.error("decryptHashMap()", e)
            }

            // Reached on empty input and on every caught failure, so each one yields a fresh empty
            // map.
            return HashMap()
        }

        @JvmStatic
        fun <K, V> encryptHashMap(
            hashMap: HashMap<K, V>,
            encryptDecrypt: EncryptDecrypt,
            gson: Gson
        ): String {
            try {
                // An empty map is not encrypted at all; it returns an empty string, which
                // decryptHashMap turns back into an empty map.
                if (hashMap.size > 0) {
                    return encryptDecrypt.encryptToBase64String(gson.toJson(hashMap))
                }
            } catch (e: GeneralSecurityException) {
                Log.error("encryptHashMap()", e)
            } catch (e: IOException) {
                Log.error("encryptHashMap()", e)
            } catch (e: IllegalArgumentException) {
                Log.error("encryptHashMap()", e)
            }

            // Returned for an empty map and for any caught failure.
            return ""
        }
    }
}
