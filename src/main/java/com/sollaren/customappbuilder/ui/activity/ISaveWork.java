package com.sollaren.customappbuilder.ui.activity;

/**
 * Implemented by screens that AppVisibilityMonitor asks whether their work can be saved.
 */
public interface ISaveWork {
    boolean canSaveWork();
}
