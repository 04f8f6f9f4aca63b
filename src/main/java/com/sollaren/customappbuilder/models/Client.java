/*
 * Extends Location with a name, contact, phone, second address line and custom field values, and
 * builds display addresses from them. getAddress joins getStreetAddress with the parent's
 * getCityStatePostalCode, and equals adds these fields to the parent's comparison.
 */
package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Client extends Location {

    private static final long serialVersionUID = 1L;

    private String AddressLine2;
    private String Name;
    private String ContactName;
    private String Phone;
    @SerializedName("CustomFieldValues")
    private List<FormFieldData> customFieldValues;

    @Override
    public String getAddress() {
        // Example: street "1 Main St" and area "Springfield" give "1 Main St, Springfield". An
        // empty street gives the area alone with no leading comma, and if both are empty the
        // result is an empty string.
        StringBuilder sb = new StringBuilder();
        sb.append(getStreetAddress());
        String personalArea = getCityStatePostalCode();
        if (!TextUtils.isEmpty(personalArea)) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(personalArea);
        }
        return sb.toString();
    }

    public String getContactName() {
        return ContactName;
    }

    public List<FormFieldData> getCustomFieldValues() {
        return customFieldValues;
    }

    public String getName() {
        return Name;
    }

    public String getPhone() {
        return Phone;
    }

    public String getStreetAddress() {
        // AddressLine1 comes from Location. The lines are joined by one space, and a null or empty
        // line is skipped so no stray space appears.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(AddressLine1)) {
            sb.append(AddressLine1);
        }
        if (!TextUtils.isEmpty(AddressLine2)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(AddressLine2);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {

        if (!(other instanceof Client)) {
            return false;
        }
        Client that = (Client) other;

        // Location.equals covers the inherited fields, and the custom field values are compared
        // element by element through Utilities.areListsEqual.
        return super.equals(other)
                && Utilities.areObjectsEqual(Name, that.Name)
                && Utilities.areObjectsEqual(Phone, that.Phone)
                && Utilities.areObjectsEqual(ContactName, that.ContactName)
                && Utilities.areObjectsEqual(AddressLine2, that.AddressLine2)
                && Utilities.areListsEqual(customFieldValues, that.customFieldValues);
    }
}
