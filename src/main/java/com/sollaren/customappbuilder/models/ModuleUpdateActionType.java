/*
 * What a module update push asks for: refresh or removal.
 */
package com.sollaren.customappbuilder.models;

public enum ModuleUpdateActionType {
    Refresh,
    Removed
}
