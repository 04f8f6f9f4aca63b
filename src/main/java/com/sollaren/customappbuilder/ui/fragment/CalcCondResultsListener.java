package com.sollaren.customappbuilder.ui.fragment;

/**
 * Receives the results that a Form computes for the given field or page paths.
 */
public interface CalcCondResultsListener {

    void setCalculationResult(String fieldFullyQualifiedPath, Object result);

    void setConditionResult(String fieldFullyQualifiedPath, boolean result);
}
