package com.sollaren.customappbuilder.models;

/**
 * FCM message template registered with the push hub; the "$(...)" tokens are filled in by the hub.
 */
public class GcmPushRegTemplate extends BaseModel {
    private PushRegTemplate data;
    private String collapse_key;
    private String priority;

    public void setData(PushRegTemplate data) {
        this.data = data;
    }

    public void setCollapse_key(String collapseKey) {
        this.collapse_key = collapseKey;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }
}
