/*
 * Encrypts and decrypts byte arrays, Base64 strings, files and streams with AES-GCM, using a
 * 256-bit key kept in the Android KeyStore under a shared default alias. Each public entry point
 * fetches the key through getSecretKey, which creates the key on first use, and then builds a
 * cipher through getCipher. Encrypted output is framed as an int nonce length, then the nonce,
 * then the ciphertext with its tag. Decryption reads this frame back before it initialises the
 * cipher. setDefaultKeyAlias must run before any encrypt or decrypt call, because the alias lives
 * in a lateinit companion field shared by every instance.
 */
package com.sollaren.customappbuilder.data.encryption

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.sollaren.customappbuilder.utilities.toByteArray
import com.sollaren.customappbuilder.utilities.toInt
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES Encrypt/Decrypt Utility
 * ---------------------------
 *
 * - Nonces are generated randomly for each execution of encrypt() and used consistently
 * during decryption
 *
 */
class AESEncryptDecrypt : EncryptDecrypt {

    /**
     * Create and initialize cipher to be used for encryption or decryption.
     *
     * @param cipherMode The cipher operation mode, i.e., ENCRYPT_MODE or DECRYPT_MODE
     * @param iv The initialization vector/nonce if in DECRYPT_MODE. Ignored for ENCRYPT_MODE.
     * @param secretKey The secret key.
     * @return The cipher.
     */
    @Throws(
        IllegalArgumentException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class
    )
    /**
     * Only decrypt mode takes a nonce. In encrypt mode the cipher is initialised with the key
     * alone, so the keystore generates a fresh random nonce, and callers read it back from
     * cipher.iv afterwards. Any other mode value throws before the cipher is used.
     */
    private fun getCipher(
        cipherMode: Int,
        iv: ByteArray?,
        secretKey: SecretKey
    ): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        if (cipherMode == Cipher.DECRYPT_MODE) {
            requireNotNull(iv) { "IV must be specified for decrypt mode" }
            // AUTH_TAG_LENGTH is given in bits, so this spec expects a 16-byte tag at the end of
            // the data passed to doFinal.
            val gcmSpec = GCMParameterSpec(AUTH_TAG_LENGTH, iv)
            cipher.init(cipherMode, secretKey, gcmSpec)
        } else if (cipherMode == Cipher.ENCRYPT_MODE) {
            cipher.init(cipherMode, secretKey)
        } else {
            throw IllegalArgumentException("Mode must be encrypt or decrypt")
        }

        return cipher
    }

    /**
     * Get and load the Android KeyStore.
     *
     * @param type The KeyStore provider type.
     * @return The KeyStore.
     */
    @Throws(
        KeyStoreException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class,
        IOException::class
    )
    /**
     * A KeyStore instance must be loaded before aliases can be queried. For the AndroidKeyStore
     * type, load takes no stream or password, so null is passed.
     */
    private fun getKeyStore(type: String): KeyStore {
        val keyStore = KeyStore.getInstance(type)
        keyStore.load(null)
        return keyStore
    }

    /**
     * Get the secret key with the given alias stored in the Android Key Store.
     *
     * @param keyAlias The secret key alias.
     * @return The secret key. If no key is found with the given alias, then this method creates
     * a new AES key with the given key alias in the Android KeyStore and returns it.
     */
    @Throws(
        IllegalStateException::class,
        KeyStoreException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class,
        IOException::class,
        UnrecoverableEntryException::class,
        InvalidAlgorithmParameterException::class,
        NoSuchProviderException::class
    )
    /**
     * Checks for the alias, creates the key only if it is absent, and otherwise reads the stored
     * entry. An empty alias is rejected before the keystore is touched.
     */
    private fun getSecretKey(keyAlias: String): SecretKey {
        if (keyAlias.isEmpty()) {
            throw IllegalArgumentException("Default key alias not specified")
        }

        val keyStore =
            getKeyStore(ANDROID_KEY_STORE)

        // If this a new alias, create a new AES key in the Android Key Store with
        // it and return the secret key.  Ensures the creation of the secret key is
        // only done once even when called concurrently.
        if (!keyStore.containsAlias(keyAlias)) {
            synchronized(secretKeySyncObj) {
                // Second check after obtaining lock to see if the key was added by another
                // thread.
                if (!keyStore.containsAlias(keyAlias)) {
                    // Because the generator is bound to the AndroidKeyStore provider, generateKey
                    // also stores the new key under keyAlias, so later containsAlias calls find
                    // it.
                    val keyGenerator = KeyGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
                    val purpose =
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    val builder = KeyGenParameterSpec.Builder(keyAlias, purpose).apply {
                        setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        setKeySize(AES_KEY_SIZE)
                        // With randomized encryption required, the keystore rejects a
                        // caller-supplied IV in encrypt mode, which is why getCipher passes none
                        // for encryption.
                        setRandomizedEncryptionRequired(true)
                        // The key needs no user authentication. On API 28 and later it also stays
                        // usable while the device is locked; setUnlockedDeviceRequired exists only
                        // from that level.
                        setUserAuthenticationRequired(false)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            setUnlockedDeviceRequired(false)
                        }
                    }

                    keyGenerator.init(builder.build())
                    // Returns the freshly generated key directly and skips the entry lookup below.
                    return keyGenerator.generateKey()
                }
            }
        }

        // Retrieve pre-existing secret key from the Android Key Store
        val secretKeyEntry = keyStore.getEntry(keyAlias, null) as KeyStore.SecretKeyEntry
        // The cast assumes the alias holds a secret-key entry; any other entry type fails here
        // with a ClassCastException.
        return secretKeyEntry.secretKey
    }

    /**
     * Decrypt the encrypted data using the AES key.
     *
     * @param encryptedData The data to be decrypted.
     * @return The decrypted data.
     */
    @Throws(
        IllegalArgumentException::class,
        AEADBadTagException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IOException::class,
        UnrecoverableEntryException::class,
        NoSuchPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchProviderException::class
    )
    /**
     * Parses the frame written by encryptData. For example, a 12-byte nonce and 5 bytes of
     * plaintext give 4 + 12 + 5 + 16 = 37 bytes; the int reads 12, the nonce takes the next 12
     * bytes, and the remaining 21 bytes are ciphertext plus tag.
     */
    override fun decryptData(encryptedData: ByteArray): ByteArray {
        ByteBuffer.wrap(encryptedData).apply {
            // ByteBuffer reads big-endian by default, which matches the putInt used in
            // encryptData.
            val nonceSize = int
            // Only prefix values from 12 to 15 are accepted. Input without this frame is likely to
            // fail here rather than inside the cipher.
            if (nonceSize < 12 || nonceSize >= 16) {
                throw IllegalArgumentException("Invalid IV length")
            }
            val nonce = ByteArray(nonceSize)
            get(nonce)
            // Everything after the nonce goes to doFinal as one block. doFinal checks the GCM tag
            // and throws AEADBadTagException if the data or key does not match.
            val ciphertext = ByteArray(remaining())
            get(ciphertext)

            return getCipher(
                Cipher.DECRYPT_MODE,
                nonce,
                getSecretKey(defaultKeyAlias)
            ).doFinal(ciphertext)
        }
    }

    @Throws(
        BadPaddingException::class,
        KeyStoreException::class,
        IllegalArgumentException::class,
        AEADBadTagException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableEntryException::class,
        InvalidAlgorithmParameterException::class,
        NoSuchPaddingException::class,
        FileNotFoundException::class,
        IllegalBlockSizeException::class,
        CertificateException::class,
        NoSuchProviderException::class,
        IOException::class,
        InvalidKeyException::class
    )
    /**
     * Returns without error if the source file is missing. getCipherInputStream consumes the
     * length and nonce header, so only the ciphertext is decrypted into the destination in
     * 1024-byte chunks.
     */
    override fun decryptFile(srcFileName: String, dstFileName: String, delete: Boolean) {
        val srcFile = File(srcFileName)
        if (!srcFile.exists()) return

        FileInputStream(srcFile).use { fis -> getCipherInputStream(fis).use { inputStream ->
            inputStream.apply {
                val buffer = ByteArray(1024)
                FileOutputStream(dstFileName).use { fos ->
                    var bytesRead = read(buffer)
                    while (bytesRead != -1) {
                        fos.write(buffer, 0, bytesRead)
                        bytesRead = read(buffer)
                    }
                }
            }
        } }

        // The source is removed only after both streams are closed, so a failure during decryption
        // leaves it in place.
        if (delete) {
            srcFile.delete()
        }
    }

    @Throws(
        IllegalArgumentException::class,
        AEADBadTagException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IOException::class,
        UnrecoverableEntryException::class,
        NoSuchPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchProviderException::class
    )
    /**
     * Base64.NO_WRAP matches the encoding in encryptToBase64String. The decrypted bytes are turned
     * into text with Kotlin's default UTF-8 charset.
     */
    override fun decryptFromBase64String(data: String): String {
        val decryptedData = decryptData(Base64.decode(data, Base64.NO_WRAP))
        return String(decryptedData)
    }

    /**
     * Encrypt the data using the AES key stored in the Android Key Store under the default key alias.
     *
     * @param data The data to be encrypted.
     * @return The encrypted data.
     */
    @Throws(
        IllegalArgumentException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class,
        KeyStoreException::class,
        CertificateException::class,
        IOException::class,
        UnrecoverableEntryException::class,
        NoSuchProviderException::class,
        IllegalBlockSizeException::class,
        BadPaddingException::class
    )
    /**
     * Encrypts the whole array in one doFinal call and returns a new buffer holding the length
     * prefix, the nonce and the ciphertext.
     */
    override fun encryptData(data: ByteArray): ByteArray {
        getCipher(Cipher.ENCRYPT_MODE, null, getSecretKey(defaultKeyAlias)).apply {
            val encryptedData = doFinal(data)
            // The nonce was generated when getCipher initialised the cipher in encrypt mode. It
            // must travel with the ciphertext, because decryption cannot work without it.
            val nonce = iv
            // For example, a 12-byte nonce and 5 bytes of input produce 5 + 16 tag bytes of
            // ciphertext, so the buffer is 4 + 12 + 21 = 37 bytes.
            ByteBuffer.allocate(Int.SIZE_BYTES + nonce.size + encryptedData.size).apply {
                putInt(nonce.size)
                put(nonce)
                put(encryptedData)
                return array()
            }
        }
    }

    @Throws(
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        BadPaddingException::class,
        KeyStoreException::class,
        IllegalArgumentException::class,
        AEADBadTagException::class,
        InvalidAlgorithmParameterException::class,
        NoSuchPaddingException::class,
        IllegalBlockSizeException::class,
        InvalidKeyException::class,
        FileNotFoundException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        IOException::class
    )
    /**
     * Returns silently if the source file is missing. getCipherOutputStream writes the header to
     * the destination before any ciphertext, and closing the cipher stream through use writes the
     * final block and tag.
     */
    override fun encryptFile(srcFileName: String, dstFileName: String, delete: Boolean) {
        val srcFile = File(srcFileName)
        if (!srcFile.exists()) return

        FileInputStream(srcFile).use { fis ->
            FileOutputStream(dstFileName).use { fos -> getCipherOutputStream(fos).use { outputStream ->
                outputStream.apply {
                    val buffer = ByteArray(1024)
                    var bytesRead = fis.read(buffer)
                    while (bytesRead != -1) {
                        write(buffer, 0, bytesRead)
                        bytesRead = fis.read(buffer)
                    }
                }
            } }
        }

        // The source is deleted only after the encrypted copy has been fully written and closed.
        if (delete) {
            srcFile.delete()
        }
    }

    @Throws(
        BadPaddingException::class,
        KeyStoreException::class,
        IllegalArgumentException::class,
        AEADBadTagException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableEntryException::class,
        InvalidAlgorithmParameterException::class,
        NoSuchPaddingException::class,
        FileNotFoundException::class,
        IllegalBlockSizeException::class,
        CertificateException::class,
        NoSuchProviderException::class,
        IOException::class,
        InvalidKeyException::class
    )
    /**
     * The Base64 output uses NO_WRAP, so it has no line breaks and can be passed straight back to
     * decryptFromBase64String.
     */
    override fun encryptToBase64String(data: String): String {
        return Base64.encodeToString(encryptData(data.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Returns keySize / 8 random bytes from SecureRandom; for example, 256 gives 32 bytes and 0
     * gives an empty array. The bytes are not stored in the keystore or used by the other methods.
     */
    @Throws(IllegalArgumentException::class)
    override fun generateRandomKey(keySize: Int): ByteArray? {
        if (keySize % 8 > 0) {
            throw IllegalArgumentException("Value must be a multiple of 8")
        }

        return ByteArray(keySize / 8).apply {
            SecureRandom().nextBytes(this)
        }
    }

    @Throws(
        IllegalArgumentException::class,
        IOException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableEntryException::class,
        InvalidAlgorithmParameterException::class,
        NoSuchPaddingException::class,
        NoSuchProviderException::class
    )
    /**
     * Reads the length prefix and nonce straight from the raw stream, so the returned stream
     * starts at the ciphertext. Decryption then happens as the caller reads.
     */
    override fun getCipherInputStream(inputStream: InputStream): CipherInputStream {
        val ivSize = ByteArray(Int.SIZE_BYTES)
        inputStream.read(ivSize)
        val ivSizeInt = ivSize.toInt()
        // These are the same 12-to-15 bounds used by decryptData.
        if (ivSizeInt < 12 || ivSizeInt >= 16) {
            throw IllegalArgumentException("Invalid IV length")
        }

        val iv = ByteArray(ivSizeInt)
        inputStream.read(iv)

        // CipherInputStream decrypts lazily and checks the GCM tag only once the end of the input
        // is reached.
        return CipherInputStream(
            inputStream,
            getCipher(Cipher.DECRYPT_MODE, iv, getSecretKey(defaultKeyAlias))
        )
    }

    @Throws(
        IOException::class,
        IllegalArgumentException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableEntryException::class,
        NoSuchPaddingException::class,
        NoSuchProviderException::class
    )
    /**
     * The nonce length and nonce are written unencrypted to the raw stream before it is wrapped,
     * giving the header that getCipherInputStream expects. The caller must close the returned
     * stream so the final block and tag are written.
     */
    override fun getCipherOutputStream(outputStream: OutputStream): CipherOutputStream {
        return getCipher(Cipher.ENCRYPT_MODE, null, getSecretKey(defaultKeyAlias)).apply {
            outputStream.write(this.iv.size.toByteArray())
            outputStream.write(this.iv)
        }.let {
            CipherOutputStream(outputStream, it)
        }
    }

    /**
     * Returns null if the file is missing. Otherwise it decrypts the entire file into memory
     * through a growing ByteArrayOutputStream.
     */
    override fun readEncryptedFileAsByteArray(fileName: String): ByteArray? {
        val file = File(fileName)
        if (!file.exists()) return null

        FileInputStream(file).use { fis -> getCipherInputStream(fis).use { inputStream ->
            inputStream.apply {
                val buffer = ByteArrayOutputStream()
                val bufferSize = 1024
                val buf = ByteArray(bufferSize)
                var bytesRead = read(buf)
                while (bytesRead != -1) {
                    buffer.write(buf, 0, bytesRead)
                    bytesRead = read(buf)
                }

                return buffer.toByteArray()
            }
        } }
    }

    /**
     * The alias is stored in the companion object, so setting it on one instance changes the key
     * used by every instance.
     */
    override fun setDefaultKeyAlias(keyAlias: String) {
        if (keyAlias.isEmpty()) {
            throw IllegalArgumentException("Default key alias cannot be empty")
        }
        defaultKeyAlias = keyAlias
    }

    /**
     * Shared by all instances: the lock serialises key creation across threads, and the alias
     * picks which keystore key every encrypt and decrypt call uses.
     */
    companion object {
        // Object used to ensure creation of a secret key occurs
        // only once per application instance.
        private val secretKeySyncObj = Any()

        // The AES key alias used by the data encryption/decryption methods that
        // use the default key.
        private lateinit var defaultKeyAlias: String

        /**
         * A 256-bit key size. The 128-bit tag adds 16 bytes to each ciphertext, and NoPadding
         * means the ciphertext is otherwise the same length as the plaintext.
         */
        private const val AES_KEY_SIZE = 256
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val AUTH_TAG_LENGTH = 128 // bits
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
