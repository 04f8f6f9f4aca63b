package com.sollaren.customappbuilder.ui.view;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Keys for currency entry: digits and a minus sign anywhere. The currency field itself places the
 * decimal point and symbol, so neither is typed.
 */
public class SignedCurrencyKeyListener extends NumberKeyListener {

    private static final char[] ACCEPTED_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-'};

    private static SignedCurrencyKeyListener instance;

    public static synchronized SignedCurrencyKeyListener getInstance() {
        if (instance == null) {
            instance = new SignedCurrencyKeyListener();
        }
        return instance;
    }

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED_CHARS;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
}
