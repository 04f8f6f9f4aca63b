package com.sollaren.customappbuilder.models;

import java.util.List;

/**
 * The field values of an order job status form.
 */
public class OrderFormData extends BaseModel {
    private List<FormFieldData> FieldValues;

    public OrderFormData(List<FormFieldData> fieldValues) {
        FieldValues = fieldValues;
    }
}
