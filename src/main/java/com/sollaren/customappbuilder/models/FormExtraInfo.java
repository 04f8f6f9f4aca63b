package com.sollaren.customappbuilder.models;

/**
 * Submission history extra info of a form submission.
 */
public class FormExtraInfo extends BaseModel {
    private long FormHeaderId;

    public static FormExtraInfo fromForm(FormData formData) {
        FormExtraInfo info = new FormExtraInfo();
        info.FormHeaderId = formData.getFormHeaderId();
        return info;
    }
}
