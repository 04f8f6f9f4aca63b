/*
 * Sync states of a downloaded item: new, read, updated, silently updated or removed.
 */
package com.sollaren.customappbuilder.models;

public enum SyncStatusType {
    New,
    Read,
    Updated,
    UpdatedSilent,
    Removed
}
