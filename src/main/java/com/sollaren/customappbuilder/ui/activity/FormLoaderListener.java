/*
 * Result callbacks of loading a module's form: the module and form on success, or a bare error.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.Form;
import com.sollaren.customappbuilder.models.Module;

/**
 * Receives the result of FormLoader.loadForm.
 */
public interface FormLoaderListener {
    void formLoadError();

    void formLoaded(Module module, Form form);
}
