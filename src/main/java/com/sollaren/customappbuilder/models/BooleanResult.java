/*
 * Server response that carries a single boolean Result.
 */
package com.sollaren.customappbuilder.models;

public class BooleanResult extends BaseModel {
    private boolean Result;

    public boolean isResult() {
        return Result;
    }
}
