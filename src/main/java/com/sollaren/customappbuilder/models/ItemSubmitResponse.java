/*
 * Reply to an item submission, giving a URL where its status can be checked.
 */
package com.sollaren.customappbuilder.models;

public class ItemSubmitResponse extends BaseModel {
    private String StatusCheckUrl;

    public String getStatusCheckUrl() {
        return StatusCheckUrl;
    }
}
