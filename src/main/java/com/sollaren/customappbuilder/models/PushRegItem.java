/*
 * Stores one user's push registration: the registration id, its state and the pending request
 * body. It is a mutable holder with no wire naming.
 */
package com.sollaren.customappbuilder.models;

/**
 * A push registration of a user in one of the IDataAccess PUSH_REG_STATE_* states.
 */
public class PushRegItem {
    private long id;
    private String userId;
    private String regId;
    /**
     * Holds one of the IDataAccess PUSH_REG_STATE_* values.
     */
    private int state;
    /**
     * The body to send for this registration.
     */
    private PushRegRequest request;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public PushRegRequest getRequest() {
        return request;
    }

    public void setRequest(PushRegRequest request) {
        this.request = request;
    }
}
