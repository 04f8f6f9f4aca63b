/*
 * The data fields of a push message, naming the push type, the device and the affected module.
 */
package com.sollaren.customappbuilder.models;

/**
 * The data part of a push message, as read back by PushHandler.
 */
public class PushRegTemplate extends BaseModel {
    /**
     * Lower-camel field names, unlike the other models, so the JSON keys differ in case.
     */
    private String pushType;
    private String deviceSN;
    /**
     * Compare with ModuleUpdateActionType names.
     */
    private String moduleAction;
    /**
     * Has a setter but no getter, so it is only written.
     */
    private String moduleType;
    /**
     * The id is kept as a string, not a number.
     */
    private String companyModuleId;

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public String getModuleAction() {
        return moduleAction;
    }

    public void setModuleAction(String moduleAction) {
        this.moduleAction = moduleAction;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getCompanyModuleId() {
        return companyModuleId;
    }

    public void setCompanyModuleId(String companyModuleId) {
        this.companyModuleId = companyModuleId;
    }
}
