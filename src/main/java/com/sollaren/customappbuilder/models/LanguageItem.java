package com.sollaren.customappbuilder.models;

/**
 * A language the user can pick, with its culture code (e.g. "fr-CA").
 */
public class LanguageItem {
    private final String name;
    private final String culture;

    public LanguageItem(String name, String culture) {
        this.name = name;
        this.culture = culture;
    }

    public String getName() {
        return name;
    }

    public String getCulture() {
        return culture;
    }

    /**
     * The name, as shown in the language list.
     */
    @Override
    public String toString() {
        return name;
    }
}
