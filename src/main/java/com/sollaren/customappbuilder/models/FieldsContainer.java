/*
 * Holds one group of form fields with a caption, an index, optional transfer rules and conditions
 * keyed by FormConditionType. Conditions arrive from JSON as strings, while their token lists are
 * supplied later through addConditionTokens. getConditionTokens, hasInverseResult and
 * isConditionPage read only those tokens, so they report no condition until tokens have been
 * added.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.calc.CABCalcToken;
import com.sollaren.customappbuilder.calc.CABCalcTokenType;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FieldsContainer extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String Caption;
    private int Index;
    private List<FormField> Fields;
    @SerializedName("TransferRules")
    private TransferRules transferRules;
    private Map<FormConditionType, String> Conditions;

    /**
     * Has no SerializedName and is created lazily by addConditionTokens; it stays null until the
     * first call.
     */
    private Map<FormConditionType, List<CABCalcToken>> conditionTokens;

    public void addConditionTokens(FormConditionType condition, List<CABCalcToken> tokens) {

        if (conditionTokens == null) {
            conditionTokens = new HashMap<>();
        }
        // A later call for the same condition replaces the tokens stored before.
        conditionTokens.put(condition, tokens);
    }

    @Override
    public boolean equals(Object other) {

        FieldsContainer that = (FieldsContainer) other;

        // Only Index, Caption and Fields are compared, so transfer rules and conditions do not
        // affect equality.
        return this.Index == that.Index
                && Utilities.areObjectsEqual(this.Caption, that.Caption)
                && Utilities.areListsEqual(this.Fields, that.Fields);
    }

    public String getCaption() {
        return Caption;
    }

    public String getCondition(FormConditionType conditionType) {

        if (Conditions == null) {
            return null;
        }
        return Conditions.get(conditionType);
    }

    public List<CABCalcToken> getConditionTokens(FormConditionType conditionType) {

        if (conditionTokens != null) {
            return conditionTokens.get(conditionType);
        }
        return null;
    }

    public Map<FormConditionType, String> getConditions() {
        return Conditions;
    }

    public List<FormField> getFields() {
        return Fields;
    }

    public int getIndex() {
        return Index;
    }

    public TransferRules getTransferRules() {
        return transferRules;
    }

    public boolean hasInverseResult(FormConditionType conditionType) {

        List<CABCalcToken> conditionTokens = getConditionTokens(conditionType);
        if (conditionTokens == null) {
            return false;
        }

        // The result is inverted only when the last token is a Function token with the value
        // "not". An empty token list gives false.
        boolean inverseResult = false;
        int size = conditionTokens.size();
        if (size > 0) {
            CABCalcToken token = conditionTokens.get(size - 1);
            if (token.getTokenType() == CABCalcTokenType.Function && token.getTokenValue().equals("not")) {
                inverseResult = true;
            }
        }

        return inverseResult;
    }

    public boolean isConditionPage(FormConditionType conditionType) {

        // True once tokens exist for the condition, even an empty list. A raw Conditions string
        // alone does not make this a condition page.
        return getConditionTokens(conditionType) != null;
    }

    public boolean isTransferPage() {

        return transferRules != null;
    }

    public void setCaption(String caption) {
        Caption = caption;
    }

    public void setFields(List<FormField> fields) {
        Fields = fields;
    }

    public void setIndex(int index) {
        Index = index;
    }

    @Override
    public String toString() {

        return String.format(Locale.US, "Index=%d, Caption=%s", Index, Caption);
    }

    public Map<FormConditionType, List<CABCalcToken>> getConditionTokens() {
        return conditionTokens;
    }
}
