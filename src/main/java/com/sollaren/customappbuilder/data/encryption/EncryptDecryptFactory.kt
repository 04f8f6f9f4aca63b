/*
 * Builds the app's EncryptDecrypt: an AES instance whose default key alias is the application's
 * package name.
 */
package com.sollaren.customappbuilder.data.encryption

import com.sollaren.customappbuilder.main.MainApp

class EncryptDecryptFactory {
    companion object {
        @JvmStatic
        fun create(): EncryptDecrypt {
            return AESEncryptDecrypt().apply {
                setDefaultKeyAlias(MainApp.getAppContext().packageName)
            }
        }
    }
}
