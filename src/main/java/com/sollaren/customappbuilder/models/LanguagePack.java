/*
 * Holds a language pack and applies it to a Form. translateForm walks each page, its fields and
 * the fields of any field's section, builds a key from their indexes and looks it up in
 * Translations. A found item replaces the caption and the lookup values when each is non-empty.
 * Anything missing is logged as an error and the original text stays. Translations must be set
 * before translateForm is called.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LanguagePack extends BaseModel {
    private static final Logger Log = LoggerFactory.getLogger(LanguagePack.class);

    private String Caption;

    private String Culture;

    private String Description;

    /**
     * Keyed by paths built from page, field and section-field indexes, such as P:2, P:2;F:5 or
     * P:2;F:5;SF:1.
     */
    private Map<String, LanguagePackItem> Translations;

    private String Version;

    private long CompanyModuleId;

    private boolean NotDownloaded;

    private long ModifiedTimestamp;

    /**
     * Page-only key: passes -1, which constructFormFieldPath treats as no field index, so page 2
     * gives P:2.
     */
    private String constructFormFieldPath(int pageIndex) {
        return constructFormFieldPath(pageIndex, -1);
    }

    /**
     * Page 2 and field 5 give P:2;F:5. A field index of -1 leaves the F part out, so -1 cannot
     * stand for a field here.
     */
    private String constructFormFieldPath(int pageIndex, int fieldIndex) {
        StringBuilder pathBuilder = new StringBuilder();

        pathBuilder.append("P:");
        pathBuilder.append(pageIndex);

        if (fieldIndex != -1) {
            pathBuilder.append(";F:");
            pathBuilder.append(fieldIndex);
        }

        return pathBuilder.toString();
    }

    /**
     * The parent field's index fills the F part, so section field 1 of field 5 on page 2 gives
     * P:2;F:5;SF:1.
     */
    private String constructSectionFieldPath(int pageIndex, int sectionFieldIndex, int fieldIndex) {
        StringBuilder pathBuilder = new StringBuilder();

        pathBuilder.append(constructFormFieldPath(pageIndex, sectionFieldIndex));
        pathBuilder.append(";SF:");
        pathBuilder.append(fieldIndex);

        return pathBuilder.toString();
    }

    /**
     * An empty caption or an empty lookup list in the item is not applied, so the field keeps what
     * it had.
     */
    private void translateFormField(FormField field, String path) {
        LanguagePackItem fieldLanguagePack = Translations.get(path);

        if (fieldLanguagePack != null) {
            String fieldCaption = fieldLanguagePack.getCaption();
            if (!TextUtils.isEmpty(fieldCaption)) {
                field.setCaption(fieldCaption);
            } else {
                Log.error("Language pack item caption is empty - field path: {}", path);
            }

            if (fieldLanguagePack.getLookupValues() != null && fieldLanguagePack.getLookupValues().size() > 0) {
                field.setLookupValues(fieldLanguagePack.getLookupValues());
            } else if (field.getControlType() == FieldControlType.DynamicDropDown || field.getControlType() == FieldControlType.StaticDropDown
                    || field.getControlType() == FieldControlType.CheckBox || field.getControlType() == FieldControlType.RadioButton) {
                // Missing lookup values are only an error for controls that offer a list of values
                Log.error("Language pack item lookup values is empty - field path: {}", path);
            }
        } else {
            Log.error("Language pack item not found - field path: {}", path);
        }
    }

    /**
     * Section fields are keyed under their parent field and page rather than their own container;
     * a container with a null field list is logged at debug level only.
     */
    private void translateFormFieldContainer(FieldsContainer fieldsContainer) {
        if (fieldsContainer.getFields() != null) {
            for (FormField field : fieldsContainer.getFields()) {
                translateFormField(field, constructFormFieldPath(fieldsContainer.getIndex(), field.getIndex()));

                if (field.getSection() != null) {
                    for (FormField sectionField : field.getSection().getFields()) {
                        translateFormField(sectionField, constructSectionFieldPath(fieldsContainer.getIndex(), field.getIndex(), sectionField.getIndex()));
                    }
                }
            }
        } else {
            Log.debug("No field for language pack to translate");
        }
    }

    public String getCaption() {
        return Caption;
    }

    public long getCompanyModuleId() {
        return CompanyModuleId;
    }

    public String getDescription() {
        return Description;
    }

    public Map<String, LanguagePackItem> getTranslations() {
        return Translations;
    }

    public String getVersion() {
        return Version;
    }

    public boolean isNotDownloaded() {
        return NotDownloaded;
    }

    public void setCaption(String caption) {
        Caption = caption;
    }

    public void setCompanyModuleId(long companyModuleId) {
        CompanyModuleId = companyModuleId;
    }

    public void setCulture(String culture) {
        Culture = culture;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void setModifiedTimestamp(long modifiedTimestamp) {
        ModifiedTimestamp = modifiedTimestamp;
    }

    public void setNotDownloaded(boolean notDownloaded) {
        NotDownloaded = notDownloaded;
    }

    public void setTranslations(Map<String, LanguagePackItem> translations) {
        Translations = translations;
    }

    public void setVersion(String version) {
        Version = version;
    }

    /**
     * Each page is translated by its own key before its fields, and a missing page item does not
     * stop that page's fields from being translated.
     */
    public void translateForm(Form form) {
        for (FieldsContainer pageFields : form.getPages()) {
            String path = constructFormFieldPath(pageFields.getIndex());
            LanguagePackItem pageLanguagePack = Translations.get(path);

            if (pageLanguagePack != null) {
                String pageFieldCaption = Translations.get(path).getCaption();
                if (!TextUtils.isEmpty(pageFieldCaption)) {
                    pageFields.setCaption(pageFieldCaption);
                } else {
                    Log.error("Language pack item caption is empty - page path: {}", path);
                }
            } else {
                Log.error("Language pack item not found - page path: {}", path);
            }

            translateFormFieldContainer(pageFields);
        }
    }
}
