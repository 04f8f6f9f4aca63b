/*
 * Deletes files named with the "temp_" prefix from the form HTML folder and, when a user database
 * is open and a user is logged in, from the user folder, then removes empty directories under the
 * user folder. cleanForm does the same for one form folder and deletes that folder when nothing
 * remains in it. Errors are logged and not rethrown, and results of individual deletes are not
 * checked.
 */
package com.sollaren.customappbuilder.utilities

import android.content.Context

import com.sollaren.customappbuilder.data.DataAccess

import java.io.File
import java.io.IOException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Removes temp files
 */
class FileCleaner constructor(private val context: Context) {

    fun clean() {
        Log.debug("clean(): Start")
        try {
            Log.debug("clean(): Cleaning temp html files")
            val formHtmlPath = Utilities.getFormHtmlPath(context)
            // walk descends into every subfolder, so temp files at any depth are deleted.
            File(formHtmlPath.absolutePath).walk().forEach { file ->
                if (file.isFile && file.name.startsWith(TEMP_FILE_PREFIX)) {
                    Log.debug("clean(): Deleting ${file.absolutePath}")
                    file.delete()
                }
            }

            DataAccess.getInstance().let { da ->
                if (da.isUserDatabaseOpen() && da.isLoggedIn()) {
                    Log.debug("clean(): Cleaning temp form files")
                    val userFolderPath = Utilities.getUserFolderPath(context)
                    val userFolder = File(userFolderPath)
                    userFolder.walk().forEach { file ->
                        if (file.isFile && file.name.startsWith(TEMP_FILE_PREFIX)) {
                            Log.debug("clean(): Deleting ${file.absolutePath}")
                            file.delete()
                        }
                    }
                    Log.debug("clean(): Cleaning empty form folders")
                    // walk includes userFolder itself, so a user folder with nothing left in it is
                    // deleted as well.
                    userFolder.walk().forEach { folder ->
                        if (folder.isDirectory && folder.listFiles().isEmpty()) {
                            Log.debug("clean(): Deleting ${folder.absolutePath}")
                            folder.delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception stops the remaining steps, and the method still returns normally.
            Log.error("clean(): ", e)
        }
        Log.debug("clean(): Finish")
    }

    companion object {

        private val Log: Logger = LoggerFactory.getLogger(FileCleaner::class.java)
        /**
         * Shared by clean and cleanForm: only files whose names begin with this prefix are
         * deleted.
         */
        private const val TEMP_FILE_PREFIX = "temp_"

        /**
         * Cleans one form folder at any path, needing no context or login.
         */
        @JvmStatic
        fun cleanForm(path: String) {
            try {
                Log.debug("cleanForm(): Cleaning $path")
                val formFolder = File(path)
                formFolder.walk().forEach { file ->
                    if (file.isFile && file.name.startsWith(TEMP_FILE_PREFIX)) {
                        Log.debug("cleanForm(): Deleting ${file.absolutePath}")
                        file.delete()
                    }
                }
                // list returns null when path is not a readable directory, and the folder is then
                // left alone; it is deleted only if it is empty after its temp files are removed.
                formFolder.list()?.let {
                    if (it.isEmpty()) {
                        Log.debug("cleanForm(): Deleting ${formFolder.absolutePath}")
                        formFolder.delete()
                    }
                }
            } catch (e: IOException) {
                // Only IOException is caught here; any other exception reaches the caller.
                Log.error("cleanForm(): ", e)
            }
            Log.debug("cleanForm(): Finish")
        }
    }
}
