/*
 * The five actions a transfer can take: transfer, submit, complete, decline or cancel.
 */
package com.sollaren.customappbuilder.models;

public enum TransferActionType {
    Transfer,
    Submit,
    Complete,
    Decline,
    Cancel
}
