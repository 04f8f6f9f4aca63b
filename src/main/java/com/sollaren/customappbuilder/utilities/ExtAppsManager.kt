/*
 * Starts other apps through implicit intents: a browser, the camera, a contacts picker, an image
 * picker, a maps navigation app and the phone dialer. Each public launcher builds its intent
 * inside a lambda and hands it to launch, which runs it and turns ActivityNotFoundException into a
 * logged error plus a long toast with a launcher-specific string resource. Every intent action
 * first passes through getAction. Camera, contacts and image launches start through the fragment,
 * so the result returns to that fragment under the caller's request code.
 */
package com.sollaren.customappbuilder.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.sollaren.federal.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ExtAppsManager {

    companion object {
        internal val Log: Logger = LoggerFactory.getLogger(ExtAppsManager::class.java)

        // mangle intent action for automated testing
        @JvmStatic
        private fun getAction(action: String): String {
            // For example "android.intent.action.VIEW" becomes "android.intent.action.VIEW_test",
            // but only when mangleIntentAction is exactly 1; any other value returns the action
            // unchanged.
            val testAction = "${action}_test"
            return if (TestManager.mangleIntentAction == 1) {
                testAction
            } else {
                action
            }
        }

        /**
         * Only ActivityNotFoundException is caught, so any other exception thrown by the action
         * reaches the caller; the context is used only to show the toast.
         */
        @JvmStatic
        private fun launch (context: Context, action: () -> Unit, messageResId: Int) {
            try {
                action()
            } catch (e: ActivityNotFoundException) {
                Log.error("launch(): ", e)
                Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show()
            }
        }

        @JvmStatic
        fun launchBrowser(activity: Activity, url: String) {
            launch(activity, {
                Log.debug("launchBrowser(): url={}", url)
                Intent(getAction(Intent.ACTION_VIEW)).apply {
                    data = Uri.parse(url)
                }.run {
                    activity.startActivity(this)
                }
            }, R.string.not_found_browser)
        }

        @JvmStatic
        fun launchCamera(fragment: Fragment, uri: Uri, requestCode: Int) {
            Log.debug("launchCamera() uri={}", uri)
            // requireContext is evaluated before launch's try block, so a fragment that is not
            // attached throws IllegalStateException here instead of showing a toast.
            launch(fragment.requireContext(), {
                Intent(getAction(MediaStore.ACTION_IMAGE_CAPTURE)).apply {
                    // EXTRA_OUTPUT makes the camera app write the full image to this uri, so the
                    // caller must pass a uri that the camera app can write to.
                    putExtra(MediaStore.EXTRA_OUTPUT, uri)
                }.run {
                    fragment.startActivityForResult(this, requestCode)
                }
            }, R.string.not_found_camera)
        }

        @JvmStatic
        fun launchContactsPicker(fragment: Fragment, requestCode: Int) {
            launch(fragment.requireContext(), {
                Log.debug("launchContactsPicker(): Enter")
                // ACTION_PICK on the contacts content URI returns the chosen contact's URI in the
                // result intent.
                Intent(getAction(Intent.ACTION_PICK), ContactsContract.Contacts.CONTENT_URI).run {
                    fragment.startActivityForResult(this, requestCode)
                }
            }, R.string.not_found_contacts_picker)
        }

        @JvmStatic
        fun launchImageGalleryPicker(fragment: Fragment, requestCode: Int) {
            launch(fragment.requireContext(), {
                Log.debug("launchImageGalleryPicker(): Enter")
                // CATEGORY_OPENABLE limits choices to documents that can be opened as streams, and
                // EXTRA_ALLOW_MULTIPLE false keeps the selection to one image.
                Intent(getAction(Intent.ACTION_OPEN_DOCUMENT)).apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                    addCategory(Intent.CATEGORY_OPENABLE)
                }.run {
                    fragment.startActivityForResult(this, requestCode)
                }
            }, R.string.not_found_image_gallery_picker)
        }

        @JvmStatic
        fun launchNavigationMap(context: Context, latitude: Double, longitude: Double) {
            Log.debug("launchNavigationMap(): Enter")
            // For example latitude 1.5 and longitude 2.25 give "google.navigation:q=1.5,2.25",
            // built from Double.toString of each value.
            val uri = "google.navigation:q=$latitude,$longitude"
            launch(context, {
                Intent(getAction(Intent.ACTION_VIEW)).apply {
                    data = Uri.parse(uri)
                    // setPackage restricts resolution to that one package, so if it is missing
                    // startActivity throws ActivityNotFoundException and the not_found_google_maps
                    // toast is shown.
                    setPackage("com.google.android.apps.maps")
                }.run {
                    context.startActivity(this)
                }
            }, R.string.not_found_google_maps)
        }

        @JvmStatic
        fun launchPhoneDialer(context: Context, phoneNumber: String) {
            Log.debug("launchPhoneDialer(): Enter")
            // The number is inserted unchanged; ACTION_DIAL only opens the dialer with it filled
            // in and does not place the call.
            val uri = "tel:$phoneNumber"
            launch(context, {
                Intent(getAction(Intent.ACTION_DIAL)).apply {
                    data = Uri.parse(uri)
                }.run {
                    context.startActivity(this)
                }
            }, R.string.not_found_phone_dialer)
        }
    }
}
