/*
 * Loads a module's form on a background AsyncTask and keeps the last result in process-wide state
 * shared by every caller. loadForm answers synchronously from the cache when the same module's
 * form is held, keeps an already-running task for that module, and otherwise cancels any older
 * task and starts a new one. The task's onPostExecute runs on the main thread, stores the form and
 * module, and notifies whichever listener was passed to the most recent loadForm call. clear drops
 * the cached form and cancels the task, so the next request reloads.
 */
package com.sollaren.customappbuilder.ui.activity

import android.content.Context
import android.os.AsyncTask

import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.Form
import com.sollaren.customappbuilder.models.Module

import org.slf4j.LoggerFactory

object FormLoader {

    private val Log = LoggerFactory.getLogger(FormLoader::class.java)

    /**
     * clear keeps lastModule, but isFormLoaded also needs a non-null form, so a cleared or failed
     * load is never reported as loaded.
     */
    private var form: Form? = null
    private var lastModule: Module? = null

    private var loaderTask: LoaderTask? = null
    private var listener: FormLoaderListener? = null

    private class LoaderTask(val context: Context, val module: Module, val loadCallback: (form: Form?) -> Unit) : AsyncTask<Void, Void, Form>() {

        override fun doInBackground(vararg params: Void?): Form? {
            Log.debug(
                "doInBackground(): Loading form: Name={} CompanyModuleId={} Version={}",
                module.name,
                module.companyModuleId,
                module.version
            )
            // Cancellation is checked only before the load starts; a task cancelled later still
            // loads, but AsyncTask then skips onPostExecute, so its callback is not called.
            if (!isCancelled) {
                val form = DataAccess.getInstance().getModuleForm(
                    context,
                    module.companyModuleId,
                    module.version,
                    module.defaultLangPack
                )
                Log.debug("doInBackground(): Form load finished")
                return form
            }
            else Log.debug("doInBackground(): Form load cancelled")
            return null
        }

        override fun onPostExecute(result: Form?) {
            loadCallback(result)
        }
    }

    fun getForm(): Form? {
        return form
    }

    fun clear() {
        Log.debug("clear(): Enter")
        loaderTask?.cancel(true)
        loaderTask = null
        form = null
    }

    /**
     * Replaces the cached form without changing lastModule.
     */
    fun setForm(form: Form?) {
        this.form = form
    }

    fun isFormLoaded(module: Module): Boolean {
        return if (lastModule != null && lastModule == module && form != null) {
            Log.debug("isFormLoaded(): The form is already loaded")
            true
        }
        else {
            Log.debug("isFormLoaded(): The form is not loaded yet")
            false
        }
    }

    fun loadForm(context: Context, listener: FormLoaderListener, module: Module) {
        Log.debug("loadForm(): Enter")
        // The listener is replaced on every call, so a later caller for the same module receives
        // the result of the task that is already running.
        this.listener = listener
        if (isFormLoaded(module)) {
            Log.debug("loadForm(): The form is already loaded - calling listener")
            form?.let { form -> listener.formLoaded(module, form) }
        }
        else {
            loaderTask?.let { task ->
                // A finished task, or one loading a different module, is dropped. A running task
                // for the same module is kept and the call returns.
                if (task.status == AsyncTask.Status.FINISHED || task.module != module) {
                    Log.debug("loadForm(): A different form is already loading - cancelling it")
                    task.cancel(true)
                    loaderTask = null
                }
                else {
                    Log.debug("loadForm(): Requested form is already loading")
                    return
                }
            }
            Log.debug("loadForm(): Starting form loader")
            // A failed load stores a null form, so the next loadForm for this module starts a new
            // task.
            loaderTask = LoaderTask(context.applicationContext, module) { form ->
                setForm(form)
                lastModule = module
                if (form != null) {
                    Log.debug("loadForm(): Form loaded - calling listener")
                    this.listener?.formLoaded(module, form)
                }
                else {
                    Log.debug("loadForm(): Error loading form - calling listener")
                    this.listener?.formLoadError()
                }
            }
            loaderTask?.execute()
        }
    }
}
