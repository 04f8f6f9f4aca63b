package com.sollaren.customappbuilder.models;

/**
 * Body of PUT /api/v1/push/{regId}: the FCM token and the JSON of the message template.
 */
public class PushRegRequest extends BaseModel {
    private String PnsHandle;
    private String Template;

    public void setPnsHandle(String pnsHandle) {
        PnsHandle = pnsHandle;
    }

    public void setTemplate(String template) {
        Template = template;
    }
}
