package com.sollaren.customappbuilder.ui.fragment;

/**
 * Receives the calculation and condition results a Form works out for its fields.
 */
public interface CalcCondResultsListener {
    void setCalculationResult(String fieldFullyQualifiedPath, Object result);

    void setConditionResult(String fieldFullyQualifiedPath, boolean resultIsFalse);
}
