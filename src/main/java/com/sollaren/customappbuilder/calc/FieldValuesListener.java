package com.sollaren.customappbuilder.calc;

import java.util.ArrayList;

/**
 * Supplies field and aggregate values to CABCalc. A null return means the value is missing.
 */
public interface FieldValuesListener {

    CABCalcNullValue NullValue = new CABCalcNullValue();

    ArrayList<Object> EmptyArray = new ArrayList<>();

    Object getFieldValue(String fieldPath, boolean isCalcOperation);

    Object getAggregateValue(CABCalcTokenType aggregate, String fieldPath, boolean isCalcOperation);
}
