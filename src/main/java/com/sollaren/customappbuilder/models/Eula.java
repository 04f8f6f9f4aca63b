/*
 * End-user licence agreement as received, with its version number and its content text.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

public class Eula extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int EULAVersion;
    private String Content;

    public int getEULAVersion() {
        return EULAVersion;
    }

    public String getContent() {
        return Content;
    }
}
