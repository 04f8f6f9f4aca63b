/*
 * Callbacks that MainActivity's fragments and dialogs raise: login, logout and the about screen,
 * EULA acceptance with its version, password change, reset and expiry, language pack choice,
 * module taps, debug information and a version long press. Each method only reports the event; the
 * activity decides what follows.
 */
package com.sollaren.customappbuilder.ui.activity;

import com.sollaren.customappbuilder.models.LanguageItem;
import com.sollaren.customappbuilder.models.Module;

/**
 * Callbacks from the fragments and dialogs hosted by MainActivity.
 */
public interface MainActivityInterface {
    void displayAbout();

    void logout();

    void onChangePasswordCancelled();

    void onChangePasswordComplete(String newPassword);

    void onChangePasswordRequest();

    void onClosePasswordExpired();

    void onEulaAccepted(int version);

    void onEulaRejected();

    void onLanguagePackSelected(LanguageItem languageItem);

    void onLoginComplete();

    void onModuleClicked(Module module);

    void onPasswordExpired(String passwordLifetime, String maskedEmail);

    void onResetPasswordCancelled();

    void onResetPasswordComplete();

    void onResetPasswordRequest();

    void onShowDebugInfo();

    void onVersionLongPress();
}
