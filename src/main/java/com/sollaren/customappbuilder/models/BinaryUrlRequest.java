package com.sollaren.customappbuilder.models;

import org.joda.time.DateTime;

import java.util.List;

/**
 * Asks for upload URLs for the binaries of a form submission.
 */
public class BinaryUrlRequest extends BaseModel {
    private long FormHeaderId;
    private DateTime Created;
    private List<String> Ids;

    public void setFormHeaderId(long formHeaderId) {
        FormHeaderId = formHeaderId;
    }

    public void setCreated(DateTime created) {
        Created = created;
    }

    public void setIds(List<String> ids) {
        Ids = ids;
    }
}
