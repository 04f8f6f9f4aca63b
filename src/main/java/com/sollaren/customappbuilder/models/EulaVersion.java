/*
 * Carries only the version number of the licence agreement being accepted.
 */
package com.sollaren.customappbuilder.models;

/**
 * Body of POST /api/v1/eula/accept.
 */
public class EulaVersion extends BaseModel {
    private int EULAVersion;

    public void setEULAVersion(int eulaVersion) {
        EULAVersion = eulaVersion;
    }
}
