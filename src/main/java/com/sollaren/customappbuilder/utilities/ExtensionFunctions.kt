/*
 * Small helpers: a language-country code for a Locale, showing or hiding an AppCompat action bar,
 * and big-endian conversion between Int and four bytes.
 */
package com.sollaren.customappbuilder.utilities

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import java.util.Locale

fun Locale.getCultureCode(): String {
    // Locale("en", "US") gives "en-US"; a locale without a country gives "en-".
    return String.format(Locale.US, "%s-%s", this.language, this.country)
}

fun hideActionBar(fragment: Fragment, activity: FragmentActivity?) {
    // A null activity, or one that is not an AppCompatActivity or has no support action bar, is
    // left unchanged.
    if (activity is AppCompatActivity) {
        activity.supportActionBar?.hide()
    }
}

fun showActionBar(fragment: Fragment, activity: FragmentActivity?) {
    if (activity is AppCompatActivity) {
        activity.supportActionBar?.show()
    }
}

/**
 * Reads the first four bytes as big-endian, so [0, 0, 1, 2] gives 258; bytes past the fourth are
 * ignored and fewer than four throw.
 */
fun ByteArray.toInt(): Int {
    return ((this[0].toInt() and 0xFF) shl 24) +
            ((this[1].toInt() and 0xFF) shl 16) +
            ((this[2].toInt() and 0xFF) shl 8) +
            ((this[3].toInt() and 0xFF) shl 0)
}

/**
 * Inverse of ByteArray.toInt: 258 gives [0, 0, 1, 2] and -1 gives four 0xFF bytes, which convert
 * back to -1.
 */
fun Int.toByteArray(): ByteArray {
    return byteArrayOf(
        (this.ushr(24) and 0xFF).toByte(),
        (this.ushr(16) and 0xFF).toByte(),
        (this.ushr( 8) and 0xFF).toByte(),
        (this.ushr( 0) and 0xFF).toByte()
    )
}
