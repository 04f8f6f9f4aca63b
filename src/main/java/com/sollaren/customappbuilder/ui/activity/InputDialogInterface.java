package com.sollaren.customappbuilder.ui.activity;

/**
 * Implemented by activities that show an InputDialogFragment.
 */
public interface InputDialogInterface {
    void dialogCancel(int dialogId);

    void dialogOk(int dialogId, String text);
}
