package com.sollaren.customappbuilder.models;

/**
 * Response of POST /api/v1/account/resetpassword.
 */
public class ResetPasswordResult extends BaseModel {
}
