/*
 * Settings of a form module, which carry the form definition.
 */
package com.sollaren.customappbuilder.models;

public class FormModuleSettings extends BaseModel {
    private Form Form;

    public Form getForm() {
        return Form;
    }

    public void setForm(Form form) {
        Form = form;
    }
}
