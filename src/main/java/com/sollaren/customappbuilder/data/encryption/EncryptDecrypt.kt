/*
 * Declares the encryption operations an implementation provides: raw bytes, Base64 strings, whole
 * files and wrapped streams, with an encrypt and a decrypt form of each. None of the operations
 * takes a key argument, so the key in use is state the implementation keeps between calls. The
 * @Throws annotations turn the failures into checked exceptions for Java callers.
 */
package com.sollaren.customappbuilder.data.encryption

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Encrypts and decrypts data, strings, files and streams with the key named by
 * setDefaultKeyAlias.
 */
interface EncryptDecrypt {
    @Throws(GeneralSecurityException::class, IOException::class)
    fun decryptData(encryptedData: ByteArray): ByteArray

    @Throws(GeneralSecurityException::class, IOException::class)
    fun decryptFile(srcFileName: String, dstFileName: String, delete: Boolean)

    @Throws(GeneralSecurityException::class, IOException::class)
    fun decryptFromBase64String(data: String): String

    @Throws(GeneralSecurityException::class, IOException::class)
    fun encryptData(data: ByteArray): ByteArray

    @Throws(GeneralSecurityException::class, IOException::class)
    fun encryptFile(srcFileName: String, dstFileName: String, delete: Boolean)

    /**
     * Every class listed here except IOException is a GeneralSecurityException, so catching those
     * two covers this method just as it covers the others.
     */
    @Throws(
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        CertificateException::class,
        IOException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    fun encryptToBase64String(data: String): String

    /**
     * Declares no exceptions and may return null, so callers must check the result.
     */
    fun generateRandomKey(keySize: Int): ByteArray?

    @Throws(GeneralSecurityException::class, IOException::class)
    fun getCipherInputStream(inputStream: InputStream): CipherInputStream

    /**
     * With javax.crypto, a CipherOutputStream must be closed so the last block is written; the
     * input variant decrypts as it is read.
     */
    @Throws(GeneralSecurityException::class, IOException::class)
    fun getCipherOutputStream(outputStream: OutputStream): CipherOutputStream

    /**
     * May return null, which callers must handle besides the declared exceptions.
     */
    @Throws(GeneralSecurityException::class, IOException::class)
    fun readEncryptedFileAsByteArray(fileName: String): ByteArray?

    fun setDefaultKeyAlias(keyAlias: String)
}
