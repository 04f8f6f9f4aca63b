package com.sollaren.customappbuilder.models;

import android.text.TextUtils;

import com.sollaren.customappbuilder.calc.CABCalc;
import com.sollaren.customappbuilder.calc.CABCalcException;
import com.sollaren.customappbuilder.calc.CABCalcParseException;
import com.sollaren.customappbuilder.calc.CABCalcParser;
import com.sollaren.customappbuilder.calc.CABCalcTokenType;
import com.sollaren.customappbuilder.calc.FieldValuesListener;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.ui.fragment.CalcCondFieldsUpdateListner;
import com.sollaren.customappbuilder.ui.fragment.CalcCondResultsListener;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A form made of {@link FormPage} pages holding {@link FormField} fields. The {@link Form} builds
 * the calculation and condition references of its fields and evaluates them against the
 * assigned {@link FormData}.
 */
public class Form extends BaseModel implements FieldValuesListener, CalcCondFieldsUpdateListner
                                               {
    /**
     * The default section page index. Form sections will always have this index because they
     * are not actual form pages and the {@link Form} class is used to evaluate the form section
     * field data.
     */
    public static final int DEFAULT_SECTION_PAGE_INDEX = 1;

    /**
     * Supported form engine version. Only form engine versions equal to or less than this
     * version are supported.
     */
    public static final int SUPPORTED_ENGINE_VERSION = 10;

    private static final Logger Log = LoggerFactory.getLogger(Form.class);

    /**
     * Max recursion limit when evaluating form field conditions and calculations.
     */
    private static final int MAX_CALC_COND_RECURSION_LIMIT = 10;

    /**
     * Max recurision limit when evaluating custom list filter references.
     */
    private static final int MAX_CUSTOM_LIST_RECURSION_LIMIT = 11;

    private List<FormPage> Pages;
    private int EngineVersion;
    /**
     * Only createFromSection sets this to false.
     */
    private boolean isMainForm = true;
    private int mainFormSectionFieldPageIndex;
    private int mainFormSectionFieldIndex;
    private List<FormField> sectionFormFields;

    private IDataAccess dataAccess;
    private FormData formData;
    private CABCalc cabCalc = new CABCalc();
    private Form mainForm;
    private FormData mainFormData;
    private CalcCondResultsListener calcCondResultListener;


    /**
     * Allow to build all the {@link Form} related calculations like the form referenced fields.
     * Also, generate all the calculation tokens which will be used by the {@link CABCalc} class
     * to interpret and evaluate calculations.
     */
    public void buildCalculations() {
        try {
            // Above the supported version nothing is compiled. Conditions then evaluate to false,
            // and calculations return null.
            if (isEngineVersionSupported()) {

                // Pattern to match custom field data path syntax - i.e. [P3F27] or [P1S24F4]
                Pattern pattern = Pattern.compile("\\[P([^]]+)\\]");

                CABCalcParser calcParser = new CABCalcParser();

                for (FieldsContainer page : Pages) {

                    //  parse main form page conditions
                    buildCalculations(page, pattern, calcParser);
                }

            } else {
                Log.error("buildCalculations(): Won't build form calcs due to form engine " +
                        "version not supported - {}",
                        getEngineVersionsStr());
            }

        } catch (CABCalcParseException e) {
            Log.error("buildCalculations(): ", e);
        }
    }

    /**
     * Creates all the form data entries if not already present in the {@link FormData} for all the
     * form fields in this {@link Form}. This is needed in order to have initial (empty) entries
     * that can be updated with user input on form load.
     */
    public void createFormFieldDataIfNotExists() {
        Log.debug("createFormFieldDataIfNotExists(): Enter");

        for (FieldsContainer page : Pages) {
            // Entries that already exist are left alone, so repeated calls add nothing for them.
            // Page entries are created as well as field entries.
            if (formData.findPageValue(page.getIndex()) == null) {

                Log.debug("createFormFieldDataIfNotExists(): Creating FormFieldData for page {}",
                        page.getIndex());
                FormFieldData formFieldData = new FormFieldData(page.getIndex());
                formData.getFieldValues().add(formFieldData);
            }

            if (page.getFields() != null && page.getFields().size() > 0) {

                for (FormField field : page.getFields()) {
                    if (formData.findFieldValue(page.getIndex(), field.getIndex()) == null) {

                        Log.debug("createFormFieldDataIfNotExists(): Creating FormFieldData for " +
                                "field P:{};F:{}", page.getIndex(), field.getIndex());

                        FormFieldData formFieldData = new FormFieldData(page.getIndex(),
                                field.getIndex());

                        // Label fields get entries too, marked as labels.
                        if (field.getControlType() == FieldControlType.Label) {
                            formFieldData.setLabel(true);
                        }

                        formData.getFieldValues().add(formFieldData);
                    }
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality covers the engine version and pages only; form data, listener and section state
        // are ignored.
        if (!(o instanceof Form)) {
            return false;
        }

        Form form = (Form) o;

        if (EngineVersion != form.EngineVersion) {
            return false;
        }

        return Utilities.areListsEqual(Pages, form.Pages);
    }

    /**
     * Evaluates a form condition referenced in by a {@link FormField} and {@link FieldsContainer}
     * using {@link CABCalc}.
     *
     * @param conditionType - The {@link FormConditionType} used to reference the {@link FormField}
     *                      or {@link FieldsContainer} in this {@link Form}.
     * @param page - The {@link FieldsContainer} containing the condition referenced by the conditionType.
     * @param field - The {@link FormField} containing the condition referenced by the conditionType.
     * @param valueListener - The {@link FieldValuesListener} instance - i.e. this {@link Form}
     * @return <code>true</code> if the condition is evaluated to True. <code>false</code> otherwise.
     *
     * @throws CABCalcException If form references are invalid at run time.
     */
    public boolean evaluateCondition(FormConditionType conditionType,
                                     FieldsContainer page,
                                     FormField field,
                                     FieldValuesListener valueListener)
            throws CABCalcException {

        List calcTokens;

        if (field == null) {
            calcTokens = page.getConditionTokens(conditionType);

        } else {
            calcTokens = field.getConditionTokens(conditionType);
        }

        if (calcTokens != null) {
            // Conditions are evaluated with the third argument true, and the result is cast to
            // boolean.
            Object result = cabCalc.evaluateCompiledExpression(calcTokens, valueListener, true);
            return (boolean)result;

        } else {
            // A field or page with no compiled condition evaluates to false, which for Hidden
            // means visible.
            return false;
        }
    }

    /**
     * Check if filter references have data.
     *
     * @param filterFieldReference - A {@link String} representing the filtered {@link FormField}
     *                             field path used to reference this {@link Form} field.
     *
     * @return <code>true</code> if filter reference fields have data. <code>false</code> otherwise.
     */
    public boolean filterReferencesHaveData(String filterFieldReference, int recursionLevel) {
        FieldPathUtils.PathValues filterFieldPathVal;
        FormField filterField;
        FormFieldData filterFieldData;

        filterField = findFormField(filterFieldReference);
        filterFieldData = formData.findFieldValue(filterFieldReference);

        if (filterField != null && filterFieldData != null) {

            // At level 0 the field's own data is not considered; only the fields it filters by are
            // checked. From level 1 on, a field counts if it has visible data, is a main form
            // section field with stored items, or has a custom list child with data.
            if (recursionLevel > 0) {

                if (isMainForm) {

                    if (filterField.isSectionField()) {

                        filterFieldPathVal = FieldPathUtils.parsePath(filterFieldReference);
                        long formHeaderId = formData.getFormHeaderId();

                        // For a section field the stored items are its data, so any item counts.
                        int formItemsCount = dataAccess.getSectionFormItemsCount(formHeaderId,
                                filterFieldPathVal.getPageIndex(),
                                filterFieldPathVal.getFieldIndex());

                        if (formItemsCount > 0) {
                            return true;
                        }
                    }
                }

                if (!filterFieldData.isEmpty() && !filterFieldData.isHidden()) {
                    return true;

                } else {

                    if (filterField.getCustomListChildReferences() != null) {

                        for (String childFieldPath : filterField.getCustomListChildReferences()) {

                            FormFieldData fieldData = formData.findFieldValue(childFieldPath);

                            if (fieldData != null) {

                                if (!fieldData.isEmpty() && !fieldData.isHidden()) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

            // This is reached after the checks above fail, so data anywhere along the filter chain
            // counts.
            List<String> filterList = filterField.getCustomListFilterReferences();

            if (filterList != null) {

                for (String filterFieldReferenceItr : filterList) {

                    // The limit is checked per filter reference, and over-deep references are
                    // skipped. The deepest level examined is 11, and the other references at the
                    // current level are still tried.
                    if (recursionLevel >= MAX_CUSTOM_LIST_RECURSION_LIMIT) {
                        Log.error("filterReferencesHaveData(): To many recursion levels (limit={}): {}",
                                MAX_CUSTOM_LIST_RECURSION_LIMIT,
                                recursionLevel);

                        continue;
                    }

                    if (filterReferencesHaveData(filterFieldReferenceItr, recursionLevel + 1)) {
                        return true;
                    }
                }
            }
        }


        return false;
    }

    /**
     * Update a {@link FormField} calculation. The field data will be updated in the {@link FormData}
     * assigned to this {@link Form}.
     *
     * @param fieldReference String representing a field parent page and index.
     */
    public void updateCalculationField(String fieldReference, int recursionLevel) {
        FieldPathUtils.PathValues fieldPathVal = FieldPathUtils.parsePath(fieldReference);
        FormField formField;

        if (fieldPathVal.isSectionFieldPath()) {
            formField = findFormField(DEFAULT_SECTION_PAGE_INDEX,
                    fieldPathVal.getSectionFieldIndex());

        } else {
            formField = findFormField(fieldPathVal.getPageIndex(), fieldPathVal.getFieldIndex());
        }

        if (formField == null) {
            Log.error("updateCalculationField(): Could not find field using path: {}",
                    fieldReference);

            return;
        }

        // A field whose formula was not compiled has no result to store.
        if (!formField.isCalculationField()) {
            return;
        }

        Log.debug("updateCalculationField(): path: {} - field: {} - formula: {}",
                fieldReference,
                BuildConfigUtils.isCabInternal() ? formField.getCaption() : "HIDDEN",
                formField.getFormula());

        Object result;
        try {
            // The result is null when the field has no compiled calculation.
            result = calculateField(formField, this);

        } catch (ArithmeticException | CABCalcException e) {
            Log.error("updateCalculationField(): Calculation result error: {} ", e.getMessage());
            // On an error the field value is still overwritten, with an empty string rather than
            // the previous value.
            result = "";
        }

        String calcResult;
        if (result instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is logged as 1000.
            // Only the log uses this string; the stored value is the result object.
            calcResult = ((BigDecimal) result).toPlainString();
        } else {
            calcResult = String.valueOf(result);
        }

        if (BuildConfigUtils.isCabInternal()) {
            Log.debug("updateCalculationField(): Calculation result: {}", calcResult);
        } else {
            Log.debug("updateCalculationField(): Calculation result computed ");
        }

        FormFieldData fieldData;

        // Only in a section form does a section path name the field by its section index, on the
        // single page with DEFAULT_SECTION_PAGE_INDEX. Otherwise the page and field index are
        // used.
        if (fieldPathVal.isSectionFieldPath() && !isMainForm) {
            fieldData = formData.findFieldValue(DEFAULT_SECTION_PAGE_INDEX,
                    fieldPathVal.getSectionFieldIndex());

        } else {
            fieldData = formData.findFieldValue(fieldPathVal.getPageIndex(),
                    fieldPathVal.getFieldIndex());
        }

        if (fieldData != null) {
            // A read-only field keeps its value and the listener is not told. Propagation below
            // still runs.
            if (!fieldData.isReadOnly()) {
                fieldData.setValue(result);

                if (calcCondResultListener != null) {
                    calcCondResultListener.setCalculationResult(fieldReference, result);
                }

            } else {
                Log.error("updateCalculationField(): Field is read only - won't update: {}", fieldReference);
            }
        } else {
            Log.error("updateCalculationField(): Could not find field data using path: {}",
                    fieldReference);
        }

        // The field is already updated at this point; the limit only stops propagation. With a
        // limit of 10, a chain that starts at level 0 updates at most 11 fields deep.
        if (recursionLevel >= MAX_CALC_COND_RECURSION_LIMIT) {
            Log.error("updateCalculationField(): To many recursion levels (limit={}): {}",
                    MAX_CALC_COND_RECURSION_LIMIT,
                    recursionLevel);

        } else {
            // Both follow-up passes run at the same incremented level.
            recursionLevel++;

            // Check if updating this field causes field conditions to be re-evaluated too
            updateConditionFields(formField, recursionLevel, false);

            // Check if updating this field causes any other calculation fields to be re-evaluated
            updateCalculationFields(formField, recursionLevel);
        }

    }

    /**
     * Allow to update all the {@link Form} fields that might have been referenced by this
     * field. This means that all the referenced calculations field have to be updated as well
     * if they reference this field.
     *
     * @param formField Instance of this {@link Form} {@link FormField} that represent
     *                     the field being update.
     */
    @Override
    public void updateCalculationFields(FormField formField, int recursionLevel) {
        if (formField.getCalcReferences() != null) {

            Log.debug("updateCalculationFields(): Referenced calculation field change: " +
                    "index: {} - caption: {} - recurse level: {}",
                    formField.getIndex(),
                    formField.getCaption(),
                    recursionLevel);

            for (String calcFieldPath : formField.getCalcReferences()) {

                // A field inside a repeatable or table section exists once per stored item, so the
                // main form recalculates it through the items rather than as one field.
                if (isMainForm && FieldPathUtils.isSectionFieldPath(calcFieldPath)) {
                    updateSectionFieldItems(calcFieldPath, recursionLevel);

                } else {
                    updateCalculationField(calcFieldPath, recursionLevel);
                }
            }
        }
    }

    public void updateConditionField(FormConditionType conditionType,
                                     String conditionFieldReference,
                                     int recursionLevel,
                                     boolean forceUpdate) {

        FormField formField = findFormField(conditionFieldReference);

        if (formField == null) {
            Log.error("updateConditionField(): Could not find field using path: {}",
                    conditionFieldReference);

            return;
        }

        Log.debug("updateConditionField(): path: {} - field: {} - type: {} - condition: {}",
                conditionFieldReference,
                BuildConfigUtils.isCabInternal() ? formField.getCaption() : "HIDDEN",
                conditionType,
                formField.getCondition(conditionType));

        boolean result;
        try {
            result = evaluateCondition(conditionType, null, formField, this);

        } catch (ArithmeticException | CABCalcException e) {
            Log.error("updateConditionField(): Condition result error: {}", e.getMessage());

            // On an evaluation error the fallback follows hasInverseResult: true (hidden) for
            // inverse conditions, false (visible) otherwise.
            if (formField.hasInverseResult(conditionType)) {
                result = true;
            } else {
                result = false;
            }
        }

        Log.debug("updateConditionField(): Condition result: {}={}", conditionType, result);

        FieldPathUtils.PathValues fieldPathVal = FieldPathUtils.parsePath(conditionFieldReference);

        boolean pageVisible = true; // section forms have no page data - their page counts as visible
        FormFieldData formPageData = formData.findPageValue(fieldPathVal.getPageIndex());


        // A main form field whose page has no data entry is left as is. Section forms carry no
        // page entries and continue.
        if(isMainForm() && formPageData == null) {
            Log.debug("updateConditionField(): formPageData is null for path={}", conditionFieldReference);
            return;
        }

        FormFieldData formFieldData = formData.findFieldValue(fieldPathVal.getPageIndex(),
                fieldPathVal.getFieldIndex());

        if(formFieldData == null) {
            Log.debug("updateConditionField(): formFieldData is null for path={}", conditionFieldReference);
            return;
        }

        //  Only apply the result if the page/field is currently not hidden and the result will hide it
        //  or if the page/field is currently hidden and the result won't hide it
        if(isMainForm())
            pageVisible = !formPageData.isHidden();

        boolean fieldVisible = !formFieldData.isHidden();
        // A result of true means hidden. The flag is written only when it changes, i.e. a hidden
        // field gets false or a visible one gets true, unless forceUpdate is set. Otherwise
        // nothing below runs, so an unchanged field does not cascade to its dependants.
        if((!result && !fieldVisible) || (result && fieldVisible) || forceUpdate) {

            // A field cannot be shown on a hidden page, so a show result is turned into hide.
            // Section forms never hit this because pageVisible stays true for them.
            if (!pageVisible && !result) // if the page is hidden, its fields should also be hidden
            {
                result = true;
                Log.warn("updateConditionField(): Page for field is hidden - forcing field hidden");
            }

            formFieldData.setHidden(result);

            // Field instances should inherit parent field hidden value
            if (formField.getControlType() == FieldControlType.Camera ||
                formField.getControlType() == FieldControlType.Signature ||
                formField.getControlType() == FieldControlType.Audio ||
                formField.getControlType() == FieldControlType.Scan) {
                // Camera, signature, audio and scan fields keep per-instance data entries, which
                // get the same hidden flag as the field.
                List<FormFieldData> instancesFormFieldsData = formData.findInstanceFieldValues(fieldPathVal.getPageIndex(),
                                                                                                    fieldPathVal.getFieldIndex());
                if(instancesFormFieldsData != null) {
                    for(FormFieldData instanceFormFieldData : instancesFormFieldsData) {
                        instanceFormFieldData.setHidden(result);
                    }
                }
            }

            if (calcCondResultListener != null){
                calcCondResultListener.setConditionResult(conditionFieldReference, result);
            }

            if (recursionLevel >= MAX_CALC_COND_RECURSION_LIMIT) {
                Log.error("updateConditionField(): To many recursion levels (limit={}): {}",
                        MAX_CALC_COND_RECURSION_LIMIT,
                        recursionLevel);

            } else {
                recursionLevel++;

                // Check if updating this field causes any other conditions to be re-evaluated too
                updateConditionFields(formField, recursionLevel, forceUpdate);

                // Check if updating this field causes any other calculation fields to be re-evaluated
                updateCalculationFields(formField, recursionLevel);
            }
        }
    }


    @Override
    public void updateConditionFields(FormField formField, int recursionLevel, boolean forceUpdate) {
        // Only Hidden condition references are followed. Other condition types are not
        // re-evaluated when this field changes.
        List<String> conditionFieldReferences = formField.getConditionReferences(FormConditionType.Hidden);

        if (conditionFieldReferences != null) {
            Log.debug("updateConditionFields(): Referenced condition field change: " +
                    "index: {} - caption: {} - recurse level: {}",
                    formField.getIndex(),
                    formField.getCaption(),
                    recursionLevel);

            for (String conditionFieldReference : conditionFieldReferences) {
                // Anything that is not a field path is treated as a page path.
                if(FieldPathUtils.isFieldPath(conditionFieldReference))
                {
                    updateConditionField(FormConditionType.Hidden,
                                         conditionFieldReference,
                                         recursionLevel,
                                         forceUpdate);
                }
                else
                {
                    updateConditionPage(FormConditionType.Hidden,
                                        conditionFieldReference,
                                        recursionLevel,
                                        forceUpdate);
                }
            }
        }
    }

    public void updateConditionPage(FormConditionType conditionType,
                                    String conditionPageReference,
                                    int recursionLevel,
                                    boolean forceUpdate) {
        FieldsContainer page = findFormPage(conditionPageReference);

        if (page == null) {
            Log.error("updateConditionPage(): Could not find page using path: {}",
                    conditionPageReference);

            return;
        }

        Log.debug("updateConditionPage(): page: {} - type: {} - condition: {}",
                page.getCaption(),
                conditionType,
                page.getCondition(conditionType));

        boolean result;
        try {
            result = evaluateCondition(conditionType, page, null, this);

        } catch (ArithmeticException | CABCalcException e) {
            Log.error("updateConditionPage(): Condition result error: {}", e.getMessage());

            // Same fallback as for fields: hidden only when the page condition has an inverse
            // result.
            if (page.hasInverseResult(conditionType)) {
                result = true;
            } else {
                result = false;
            }
        }

        Log.debug("updateConditionPage(): Condition result: {}={}", conditionType, result);

        FormFieldData formPageData = formData.findPageValue(page.getIndex());

        if(formPageData == null) {
            Log.debug("updateConditionPage(): formPageData is null for index={}", page.getIndex());
            return;
        }

        boolean pageVisible = !formPageData.isHidden();
        //  Only apply the result if the page is currently not hidden and the result will hide it
        //  or if the page is currently hidden and the result won't hide it
        if ((!result && !pageVisible) || (result && pageVisible) || forceUpdate) {
            formPageData.setHidden(result);

            if (calcCondResultListener != null){
                calcCondResultListener.setConditionResult(conditionPageReference, result);
            }

            int fieldsSize = page.getFields().size();

            for (int fieldIndex = 0; fieldIndex < fieldsSize; fieldIndex++) {

                FormField field = page.getFields().get(fieldIndex);
                FormFieldData formFieldData = formData.findFieldValue(page.getIndex(), field.getIndex());

                // This returns rather than skipping the field, so the fields after a missing entry
                // and their dependants are left untouched on this pass.
                if(formFieldData == null) {
                    Log.debug("updateConditionPage(): formFieldData is null for page={},index={}", page.getIndex(), field.getIndex());
                    return;
                }

                String fieldPath = FieldPathUtils.buildPath(page.getIndex(), field.getIndex());

                // Hiding a page hides every field on it. Showing a page does not show fields that
                // have their own Hidden condition; those are re-evaluated instead, so a field can
                // stay hidden on a visible page.
                if(result || !field.isConditionField(conditionType)) {
                    formFieldData.setHidden(result);

                    // Field instances should inherit parent field hidden value
                    if (field.getControlType() == FieldControlType.Camera ||
                            field.getControlType() == FieldControlType.Signature ||
                            field.getControlType() == FieldControlType.Audio ||
                            field.getControlType() == FieldControlType.Scan) {
                        // Instance entries follow the field's hidden flag here too, so they never
                        // disagree with their parent field.
                        List<FormFieldData> instancesFormFieldsData = formData.findInstanceFieldValues(page.getIndex(),
                                                                                                            field.getIndex());
                        if (instancesFormFieldsData != null) {
                            for (FormFieldData instanceFormFieldData : instancesFormFieldsData) {
                                instanceFormFieldData.setHidden(result);
                            }
                        }
                    }

                    if (calcCondResultListener != null){
                        calcCondResultListener.setConditionResult(fieldPath, result);
                    }
                }
                else {
                    // The field's own re-evaluation starts again at recursion level 0 rather than
                    // continuing this page's level.
                    updateConditionField(conditionType, fieldPath, 0, forceUpdate);
                }

                // The limit is checked per field. Reaching it still applies the page result to the
                // field but stops the cascade from it.
                if (recursionLevel >= MAX_CALC_COND_RECURSION_LIMIT) {
                    Log.error("updateConditionPage(): To many recursion levels (limit={}): {}",
                            MAX_CALC_COND_RECURSION_LIMIT,
                            recursionLevel);

                } else {
                    // A separate variable keeps recursionLevel the same for every field of the
                    // page. Incrementing it inside the loop would raise the level once per field.
                    int nextRecursionLevel = recursionLevel + 1;

                    // Check if updating this field causes any other conditions to be re-evaluated too
                    updateConditionFields(field, nextRecursionLevel, false);

                    // Check if updating this field causes any other calculation fields to be re-evaluated
                    updateCalculationFields(field, nextRecursionLevel);
                }
            }
        }
    }

    /**
     * Update the field data of all the repeatable section and table section items that reference
     * this {@link Form} sub form field.
     *
     * @param sectionFieldReference String representing this section field parent page and index.
     */
    public void updateSectionFieldItems(String sectionFieldReference, int recursionLevel) {
        int sectionFormItemsCount;
        long formHeaderId;
        Form sectionForm;
        FormData sectionFormData;

        FieldPathUtils.PathValues formFieldPathVal = FieldPathUtils.parsePath(sectionFieldReference);
        FormField formField = findFormField(formFieldPathVal.getPageIndex(),
                                            formFieldPathVal.getFieldIndex());

        Log.debug("updateSectionFieldItems(): path: {} - field: {} - formula: {}",
                     sectionFieldReference,
                     BuildConfigUtils.isCabInternal() ? formField.getCaption() : "HIDDEN",
                     formField.getFormula());

        formHeaderId = formData.getFormHeaderId();

        sectionFormItemsCount = dataAccess.getSectionFormItemsCount(formHeaderId,
                                                                    formFieldPathVal.getPageIndex(),
                                                                    formFieldPathVal.getFieldIndex());

        // Without stored items nothing is recalculated and nothing propagates.
        if(sectionFormItemsCount > 0) {
            Log.debug("updateSectionFieldItems(): Updating calculation on {} section" +
                            " items", sectionFormItemsCount);

            sectionForm = createFromSection(formFieldPathVal.getPageIndex(),
                                            formFieldPathVal.getFieldIndex(),
                                            formField.getSection(),
                                            this,
                                            formData);

            sectionForm.setDataAccess(dataAccess);

            // Section items are numbered from 1 to the item count inclusive.
            for(int sectionItemIndex = 1; sectionItemIndex <= sectionFormItemsCount; sectionItemIndex++) {
                sectionFormData = dataAccess.getSectionFormItem(formHeaderId,
                                                                formFieldPathVal.getPageIndex(),
                                                                formFieldPathVal.getFieldIndex(),
                                                                sectionItemIndex);

                // Empty items are neither recalculated nor saved.
                if(!sectionFormData.isEmpty()) {

                    // One section form is reused for all items by swapping its data.
                    // initCalcCondFieldValues then recomputes every condition and calculation of
                    // the item with forceUpdate before the item is saved back.
                    sectionForm.setFormData(sectionFormData);
                    sectionForm.initCalcCondFieldValues();

                    dataAccess.saveSectionFormItem(formHeaderId,
                                                    formFieldPathVal.getPageIndex(),
                                                    formFieldPathVal.getFieldIndex(),
                                                    sectionItemIndex,
                                                    sectionFormData);
                }
            }

            FormFieldData formFieldData;

            formFieldData = formData.findFieldValue(formFieldPathVal.getPageIndex(),
                    formFieldPathVal.getFieldIndex());

            // Cached aggregates would still hold the old item values. Clearing the cache makes
            // Sum, Avg and the rest re-read the saved items.
            formFieldData.clearAggregatValuesCache();

            Log.debug("updateSectionFieldItems(): Updating section items finished");

            if (recursionLevel >= MAX_CALC_COND_RECURSION_LIMIT) {
                Log.error("updateSectionFieldItems(): To many recursion levels (limit={}): {}",
                        MAX_CALC_COND_RECURSION_LIMIT,
                        recursionLevel);

            } else {
                // Main form fields that use this section field, for example through an aggregate,
                // are updated next.
                updateCalculationFields(formField, ++recursionLevel);
            }
        }
    }

    /**
     * Find a particular {@link FormField} in this {@link Form}.
     *
     * @param fieldPageIndex index of the page claiming to contain the {@link FormField}.
     * @param fieldIndex index of the wanted {@link FormField}.
     * @return The {@link FormField} when found. <code>null</code> if not found.
     */
    public FormField findFormField(int fieldPageIndex, int fieldIndex) {
        return findFormField(fieldPageIndex, fieldIndex, -1);
    }

    /**
     * Find a particular {@link FormField} in this {@link Form}.
     *
     * If this is not the main form and a section field index is given, the {@link FormField} is
     * searched by that section field index instead.
     *
     * @param fieldPageIndex index of the page claiming to contain the {@link FormField}.
     * @param fieldIndex     index of the wanted {@link FormField}.
     * @param sectionFieldIndex index of the field inside the section. Valid only if not the main form.
     * @return The {@link FormField} when found. <code>null</code> if not found.
     */
    public FormField findFormField(int fieldPageIndex, int fieldIndex,
                                   int sectionFieldIndex) {
        FieldsContainer formPage = null;

        for (FieldsContainer page : Pages) {
            // The first page with a matching index wins.
            if (page.getIndex() == fieldPageIndex) {
                formPage = page;
                break;
            }
        }


        if (formPage != null) {

            // The section field index is used only in a section form, and only when one is given;
            // -1 means none.
            if (!isMainForm() && sectionFieldIndex != -1) {

                for (FormField formField : formPage.getFields()) {
                    if (formField.getIndex() == sectionFieldIndex) {
                        return formField;
                    }
                }

            } else {

                for (FormField formField : formPage.getFields()) {
                    if (formField.getIndex() == fieldIndex) {
                        return formField;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Search and find a {@link FormField} in this {@link Form}. Also see
     * {@link #findFormField(int, int)}.
     *
     * @param fieldPath {@link FormField} field path representing the parent page and index.
     *
     * @return {@link FormField} when found. <code>null</code> if not found.
     */
    public FormField findFormField(String fieldPath) {
        FieldPathUtils.PathValues formFieldPathVal = FieldPathUtils.parsePath(fieldPath);

        return findFormField(formFieldPathVal.getPageIndex(),
                             formFieldPathVal.getFieldIndex(),
                             formFieldPathVal.getSectionFieldIndex());
    }

    public FormField findFormFieldByApiFieldId(String fieldApiId) {
        int pagesSize = Pages.size();

        for(int pageIndex = 0; pageIndex < pagesSize; pageIndex++) {
            FieldsContainer page = Pages.get(pageIndex);

            int fieldsSize = page.getFields().size();
            for(int fieldIndex = 0; fieldIndex < fieldsSize; fieldIndex++) {
                FormField field = page.getFields().get(fieldIndex);

                String apiFieldId = field.getApiFieldId();
                // Fields without an API id are skipped, so they never match.
                if(TextUtils.isEmpty(apiFieldId)) {
                    continue;
                }
                if(apiFieldId.equals(fieldApiId)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Find {@link FieldsContainer} instance in this form
     *
     * @param pagePath String representation that identifies a form page.
     *
     * @return The {@link FieldsContainer} instance found. null when not found.
     */
    public FieldsContainer findFormPage(String pagePath) {
        FieldPathUtils.PathValues formPageValues = FieldPathUtils.parsePath(pagePath);

        for(FieldsContainer page : Pages) {
            if(page.getIndex() == formPageValues.getPageIndex()) {
                return page;
            }
        }
        return null;
    }

    /**
     * Interpret and calculate a {@link FormField} calculation. A {@link Object} will be
     * returned to represent the result or throw an exception if any errors occurs during
     * evaluation.
     *
     * @param field The {@link FormField} instance to calculate.
     * @param valueListener The {@link FieldValuesListener} instance - i.e. this {@link Form}
     * @return {@link Object} containing the result of the calculation, or null if the field
     * has no calculation tokens.
     * @throws CABCalcException Unable to calculate and evaluate a {@link FormField}.
     */
    public Object calculateField(FormField field, FieldValuesListener valueListener)
            throws CABCalcException {

        // No tokens means either no formula or an unsupported engine version that skipped the
        // build.
        if (field.getCalcTokens() != null) {
            return cabCalc.evaluateCompiledExpression(field.getCalcTokens(), valueListener, false);

        } else {
            return null;
        }
    }

    /**
     * Check if this form has no pages.
     *
     * @return <code>true</code> if there are no pages. <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        return Pages == null || Pages.size() == 0;
    }

    /**
     * Returns the fields of the first page of this {@link Form}.
     *
     * @return {@link List} of {@link FormField}, or null when there are no pages.
     */
    public List<FormField> getFirstPageFields() {
        // This uses list order, not page index.
        if (Pages.size() >= 1) {
            return Pages.get(0).getFields();

        }else {
            return null;
        }
    }

    /**
     * Get the {@link FormField} that are "Table Section" or "Repeatable".
     *
     * @return The {@link List} of {@link FormField} found.
     */
    public List<FormField> findSectionFormFields() {
        // The list is built on first call and cached. setPages does not clear it, so later page
        // changes are not reflected.
        if (sectionFormFields == null) {

            sectionFormFields = new ArrayList<>();

            for(FieldsContainer page : Pages) {
                for(FormField field : page.getFields()) {

                    if(field.isSectionField()) {
                        // As a side effect, each section field gets its page index recorded.
                        field.setPageIndex(page.getIndex());
                        sectionFormFields.add(field);
                    }
                }
            }
        }
        return sectionFormFields;
    }

    /**
     * Evaluate and perform aggregate operation on a repeatable or table section column
     * {@link FormField}.
     *
     * @param aggregate Type of the aggregate operation to perform.
     * @param formFieldPathReference {@link String} representing this section aggregate source
     *                                section field parent page and index.
     * @param isCalcOperation When <code>true</code>, a hidden or missing result is returned as
     *                        {@link FieldValuesListener#NullValue}; otherwise as zero.
     *
     * @return The {@link Object} containing the aggregate result.
     */
    @Override
    public Object getAggregateValue(CABCalcTokenType aggregate,
                                    String formFieldPathReference,
                                    boolean isCalcOperation) {
        Object result;
        // Aggregate operation code passed to FormFieldData
        int dataAggregate;

        FieldPathUtils.PathValues formFieldPathVal = FieldPathUtils.parsePath(formFieldPathReference);

        FormFieldData formFieldData = formData.findFieldValue(formFieldPathVal.getPageIndex(),
                formFieldPathVal.getFieldIndex());

        // The codes are not in case order; Sum is 0. Changing a code changes which operation
        // FormFieldData is asked for.
        switch (aggregate) {

            case Max:
                dataAggregate = 1;
                break;

            case Min:
                dataAggregate = 2;
                break;

            case Sum:
                dataAggregate = 0;
                break;

            case Avg:
                dataAggregate = 3;
                break;

            case Count:
                dataAggregate = 4;
                break;

            // Any other token type returns null directly, before the hidden and missing handling
            // below, so it is not turned into NullValue or zero.
            default:
                return null;
        }

        result = formFieldData.getAggregateValue(dataAggregate, formData.getFormHeaderId(),
                                                    formFieldPathVal.getSectionFieldIndex(),
                                                    dataAccess);

        // Calculations get NullValue, so a hidden or missing aggregate can be told apart from a
        // real zero. Other callers get BigInteger.ZERO.
        if(isCalcOperation) {

            if (formFieldData.isHidden() || result == null) {
                result = FieldValuesListener.NullValue;
            }

        } else {
            if (formFieldData.isHidden() || result == null) {
                result = BigInteger.ZERO;
            }
        }

        return result;
    }

    /**
     * Collects the company module ids of custom list fields, including those inside repeatable and
     * table sections, into ids, or into a new set when ids is null.
     */
    public Set<Long> getCustomListIds(String pagePath, Set<Long> ids) {
        if(ids == null) {
            ids = new HashSet<>();
        }

        for (FieldsContainer page : Pages) {
            for (FormField field : page.getFields()) {

                if (field.getControlType() == FieldControlType.CustomList) {

                    ids.add(field.getCustomListFormFieldData().getCompanyModuleId());

                } else if (field.getControlType() == FieldControlType.Repeatable ||
                           field.getControlType() == FieldControlType.Table) {

                    for(FormField sectionField : field.getSection().getFields()) {

                        if(sectionField.getControlType() == FieldControlType.CustomList) {

                            ids.add(sectionField.getCustomListFormFieldData().getCompanyModuleId());
                        }
                    }
                }
            }
        }

        
        // pagePath is used only for logging.
        Log.debug("getCustomListIds(): Form={}, IDs={}", pagePath, ids.toString());

        return ids;
    }

    public int getEngineVersion() {
        return EngineVersion;
    }

    public String getEngineVersionsStr() {
        // For example, an engine version of 12 gives "Supported: 10 Actual: 12".
        return String.format("Supported: %d Actual: %d", Form.SUPPORTED_ENGINE_VERSION,
                EngineVersion);
    }

    /**
     * Retrieve field data value using a field path representation.
     *
     * @param fieldPathReference {@link String} representing the field parent page and index.
     * @param isCalcOperation When <code>true</code>, hidden or missing values are returned as
     *                        {@link FieldValuesListener#NullValue} or
     *                        {@link FieldValuesListener#EmptyArray}; otherwise hidden or missing
     *                        single values are returned as zero.
     * @return The field value, the field's array values, or null.
     */
    @Override
    public Object getFieldValue(String fieldPathReference, boolean isCalcOperation) {
        Object fieldValue = null;
        FieldPathUtils.PathValues formFieldPathVal = FieldPathUtils.parsePath(fieldPathReference);
        FormField formField = null;
        FormFieldData formFieldData = null;

        if(isMainForm()) {
            formField = findFormField(formFieldPathVal.getPageIndex(), formFieldPathVal.getFieldIndex());
            formFieldData = formData.findFieldValue(formFieldPathVal.getPageIndex(),
                                                    formFieldPathVal.getFieldIndex());
        } else {

            if(formFieldPathVal.isSectionFieldPath()) {
                formField = findFormField(DEFAULT_SECTION_PAGE_INDEX,
                                            formFieldPathVal.getSectionFieldIndex());

                formFieldData = formData.findFieldValue(DEFAULT_SECTION_PAGE_INDEX,
                                                        formFieldPathVal.getSectionFieldIndex());
            } else {
                // Non-section paths in a section form read from the main form. mainForm and
                // mainFormData are set only by createFromSection, which is also the only place
                // isMainForm becomes false.
                formField = mainForm.findFormField(formFieldPathVal.getPageIndex(), formFieldPathVal.getFieldIndex());
                formFieldData = mainFormData.findFieldValue(formFieldPathVal.getPageIndex(), formFieldPathVal.getFieldIndex());
            }
        }

        if(formField == null) {
            Log.error("getFieldValue(): Could not find form field with path: {}", fieldPathReference);
            return null;
        }

        if(formFieldData == null) {
            Log.error("getFieldValue(): Could not find form field data with path: {}", fieldPathReference);
            return null;
        }

        List<Object> values = formFieldData.getValues();

        // The array branch is taken for array fields and also for any field whose data holds a
        // values list, whatever its declared type.
        if(formField.getInstances() == InstanceType.ArrayType || values != null ) {

            if(isCalcOperation) {

                if (formFieldData.isHidden() || values == null) {
                    fieldValue = FieldValuesListener.EmptyArray;
                } else {
                    fieldValue = values;
                }

            } else {

                // Outside calculations the list is returned even for a hidden field, and it may be
                // null.
                fieldValue = values;
            }

        } else {

            // A field that is neither array nor single type yields null.
            if(formField.getInstances() == InstanceType.SingleType) {

                fieldValue = formFieldData.getValue();

                if(isCalcOperation) {

                    if (formFieldData.isHidden() || fieldValue == null) {
                        fieldValue = FieldValuesListener.NullValue;
                    }

                } else {

                    if (formFieldData.isHidden() || fieldValue == null) {
                        fieldValue = BigInteger.ZERO;
                    }
                }
            }
        }

        return fieldValue;
    }

    /**
     * Returns all the {@link FormPage} in this {@link Form}.
     * @return {@link List} of {@link FormPage}.
     */
    public List<FormPage> getPages() {
        return Pages;
    }

    public void initCalcCondFieldValues() {
        Log.debug("initCalcCondFieldValues(): Enter");

        int pagesSize = Pages.size();

        for(int pageIndex = 0; pageIndex < pagesSize; pageIndex++) {

            FieldsContainer page = Pages.get(pageIndex);

            // The first page in list order never has its own Hidden condition evaluated here; only
            // its fields are. Later pages run with forceUpdate, so their result is written and
            // reported even when it matches the stored flag.
            if(pageIndex > 0) {
                String pagePath = FieldPathUtils.buildPath(page.getIndex());

                boolean pageIsConditionPage = page.isConditionPage(FormConditionType.Hidden);

                if (pageIsConditionPage) {
                    // forceUpdate makes the stored page flag and the listener reflect the
                    // condition even when the flag already matches.
                    updateConditionPage(FormConditionType.Hidden, pagePath, 0, true);
                }
            }

            // The page condition runs first, so its fields are then evaluated against the page's
            // current hidden flag.
            initCalcCondFieldValues(page);
        }
    }

    public boolean isMainForm() {
        return isMainForm;
    }

    public boolean isEngineVersionSupported() {
        // Every version up to 10 counts as supported, including 0 when the version was never set.
        return EngineVersion <= Form.SUPPORTED_ENGINE_VERSION;
    }


    public void setCalcCondResultListener(CalcCondResultsListener listener) {
        this.calcCondResultListener = listener;
    }

    public void setDataAccess(IDataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    /**
     * Set the {@link #EngineVersion}.
     * @param engineVersion The new form engine version.
     */
    public void setEngineVersion(int engineVersion) {
        EngineVersion = engineVersion;
    }

    /**
     * Set this {@link Form} {@link FormData}.
     * @param formData The new current {@link Form} data.
     */
    public void setFormData(FormData formData) {
        this.formData = formData;
    }

    /**
     * Set the {@link List} of {@link FormPage} for this {@link Form}.
     * @param pages New {@link List} of {@link FormPage}.
     */
    public void setPages(List<FormPage> pages) {
        Pages = pages;
    }

    /**
     * Static builder method to instantiate and create a {@link Form} out of a
     * {@link FormSection}.
     *
     * @param sectionParentPageIndex Page index of the table or repeatable section field parent.
     * @param sectionParentFieldIndex Field index of the table or repeatable section field parent.
     * @param section The section creating this {@link Form}.
     * @param mainForm The main {@link Form} the section belongs to.
     * @param mainFormData The main {@link FormData} form values.
     * @return {@link Form} sub form representing this section.
     */
    public static Form createFromSection(int sectionParentPageIndex,
                                         int sectionParentFieldIndex,
                                         FormSection section,
                                         Form mainForm,
                                         FormData mainFormData) {
        // A section form has exactly one page, indexed DEFAULT_SECTION_PAGE_INDEX, holding the
        // section's fields.
        Form formSection = new Form();

        FormPage sectionPage = new FormPage();

        sectionPage.setIndex(DEFAULT_SECTION_PAGE_INDEX);

        if(section != null) {
            // Without a section the page is left without fields
            sectionPage.setFields(section.getFields());
        }

        formSection.Pages = new ArrayList<>();
        formSection.Pages.add(sectionPage);
        formSection.isMainForm = false;
        formSection.mainFormSectionFieldPageIndex = sectionParentPageIndex;
        formSection.mainFormSectionFieldIndex = sectionParentFieldIndex;
        formSection.mainForm = mainForm;
        formSection.mainFormData = mainFormData;

        // Calculations are built last because section formulas that point at main form fields
        // resolve through mainForm, which must already be set.
        formSection.buildCalculations();

        return formSection;
    }

    private void buildCalculations(FieldsContainer page, Pattern pattern, CABCalcParser calcParser)
            throws CABCalcParseException {

        //  build page condition references
        if (page.getConditions() != null && page.getConditions().size() > 0) {
            // Page conditions are compiled before the fields of the page.
            buildConditions(page, null, pattern, calcParser);
        }

        if (page.getFields() != null && page.getFields().size() > 0) {

            for (FormField formField : page.getFields()) {

                String formula = formField.getFormula();

                if (!TextUtils.isEmpty(formula)) {
                    // Main form fields are always referenced using the field(s) parent page Id
                    String fieldPathReference;

                    if(isMainForm()) {

                        fieldPathReference = FieldPathUtils.buildPath(page.getIndex(),
                                formField.getIndex());

                    } else {

                        // In a section form the dependent is recorded as a section field path: the
                        // main form section field's page and field plus its own index. When a main
                        // form field it uses changes, updateCalculationFields on the main form
                        // sees that path and recalculates every stored section item.
                        fieldPathReference = FieldPathUtils.buildPath(mainFormSectionFieldPageIndex,
                                mainFormSectionFieldIndex,
                                formField.getIndex());

                    }

                    // Matcher to find the field references in the calculation
                    Matcher m = pattern.matcher(formula);

                    // Add all field references to the current form field calculation references
                    while (m.find()) {

                        FormField referenceFormField = null;
                        String reference = formula.substring(m.start(), m.end());
                        FieldPathUtils.PathValues fieldPathVal = FieldPathUtils.parsePath(reference);

                        if(isMainForm()) {

                            referenceFormField = findFormField(fieldPathVal.getPageIndex(),
                                                                fieldPathVal.getFieldIndex());

                        } else {

                            if(fieldPathVal.isSectionFieldPath()) {
                                referenceFormField = findFormField(DEFAULT_SECTION_PAGE_INDEX,
                                                                    fieldPathVal.getSectionFieldIndex());
                            } else {
                                if(mainForm != null) {
                                    referenceFormField = mainForm.findFormField(fieldPathVal.getPageIndex(),
                                                                                fieldPathVal.getFieldIndex());
                                }
                            }
                        }

                        if(referenceFormField != null) {
                            // References are stored on the field being referenced, not on the
                            // field holding the formula. When [P3F27] changes, its calc references
                            // list the fields whose formulas use it. Unresolved references are
                            // skipped without error.
                            referenceFormField.addCalculationReference(fieldPathReference);
                        }
                    }

                    // Tokens are parsed after the references are registered. A parse exception
                    // propagates to buildCalculations(), so the remaining fields and pages are not
                    // built.
                    formField.setCalcTokens(calcParser.parseInfixExpression(formula));
                }

                //  build field condition references
                if (formField.getConditions() != null && formField.getConditions().size() > 0) {
                    buildConditions(page, formField, pattern, calcParser);
                }

                if (formField.isSectionField()) {
                    // Custom lists inside a section register against the section field's page and
                    // index, with their own index added to the path. Non-custom-list fields in the
                    // section get no references.
                    for (FormField section_field : formField.getSection().getFields()) {
                        attemptBuildCustomListReferences(page.getIndex(), formField.getIndex(),
                                                            section_field, true);
                    }
                } else {
                    attemptBuildCustomListReferences(page.getIndex(), formField.getIndex(),
                                                        formField, false);
                }
            }
        }
    }

    /**
     * Build custom list field references.
     *
     * @param filteredFieldPageIndex The parent filtered (This Field) field page index.
     * @param filteredFieldIndex The filtered (This Field) field index.
     * @param formField The field containing the filter to build.
     */
    private void attemptBuildCustomListReferences(int filteredFieldPageIndex,
                                                  int filteredFieldIndex,
                                                  FormField formField,
                                                  boolean isSectionFormField) {

        if (formField.getControlType() == FieldControlType.CustomList) {

            if(formField.getCustomListFormFieldData() != null &&
                    formField.getCustomListFormFieldData().getFilter() != null) {

                buildCustomListFilterReferences(filteredFieldPageIndex, filteredFieldIndex,
                                                formField, isSectionFormField);
            }

            // The page index is recorded even when there is no filter to build.
            formField.setPageIndex(filteredFieldPageIndex);

        } else if (!isSectionFormField) {
            // Reference the children with their parent custom list field
            if(formField.getCustomListFormFieldReference() != null &&
               formField.getCustomListFormFieldReference().getFieldPath() != null) {

                buildCustomListChildReferences(filteredFieldPageIndex, formField);
            }
        }
    }

    private void buildCustomListChildReferences(int parentFieldPageIndex, FormField childFormField) {
        String fieldReference = childFormField.getCustomListFormFieldReference().getFieldPath();

        // Parent fields reference their children custom list fields
        FormField parentFormField = null;
        // A section path is reduced to the section field holding it, so the child reference is
        // stored on that main form field.
        if(FieldPathUtils.isSectionFieldPath(fieldReference)) {
            fieldReference = FieldPathUtils.extractSectionPath(fieldReference);

        }

        parentFormField = findFormField(fieldReference);

        if(parentFormField != null) {
            String parentFieldReference = FieldPathUtils.buildPath(parentFieldPageIndex,
                                                                    childFormField.getIndex());

            parentFormField.addCustomListChildReference(parentFieldReference);
        }

        childFormField.setPageIndex(parentFieldPageIndex);
    }

    /**
     * Build custom list filter references.
     *
     * @param filteredFieldPageIndex The parent filtered (This Field) field page index.
     * @param filteredFieldIndex The filtered (This Field) field index.
     * @param formField The field containing the filter to build.
     */
    private void buildCustomListFilterReferences(int filteredFieldPageIndex,
                                                 int filteredFieldIndex,
                                                 FormField formField, boolean isSectionFieldReference) {
        for (CustomListFilterDefinition filter : formField.getCustomListFormFieldData()
                .getFilter()) {

            FormField referencedFormField = null;
            String filterReference = filter.getFilterValueFieldReference();
            boolean filterReferenceIsSectionField = FieldPathUtils.isSectionFieldPath(filterReference);

            // In a section form, filter references to plain main form fields are ignored. Section
            // paths are reduced to their parent section field, so the reference lands on that
            // field.
            if (isMainForm() || filterReferenceIsSectionField) {

                if (filterReferenceIsSectionField) {
                    filterReference = FieldPathUtils.extractSectionPath(filterReference);
                }

                referencedFormField = findFormField(filterReference);

                if (referencedFormField != null) {

                    //  build reference path according to the filtered field type (form field/section field)
                    String fieldReference;

                    if (!isSectionFieldReference) {

                        fieldReference = FieldPathUtils
                                .buildPath((int) filteredFieldPageIndex, (int) filteredFieldIndex);

                    } else {
                        int sectionFieldIndex = formField.getIndex();

                        fieldReference = FieldPathUtils
                                .buildPath((int) filteredFieldPageIndex, (int) filteredFieldIndex,
                                        (int) sectionFieldIndex);
                    }
                    referencedFormField.addCustomListFilterReference(fieldReference);
                }
            }
        }
    }

    private void buildConditions(FieldsContainer page,
                                 FormField formField,
                                 Pattern pattern,
                                 CABCalcParser calcParser)
            throws CABCalcParseException {

        String fieldReference;

        if(formField == null) {
            fieldReference = FieldPathUtils.buildPath(page.getIndex());

        } else {
            fieldReference = FieldPathUtils.buildPath(page.getIndex(),
                    formField.getIndex());
        }

        Map<FormConditionType, String> conditions = (formField == null) ? page.getConditions() :
                formField.getConditions();

        for (Map.Entry<FormConditionType, String> currCondition : conditions.entrySet()) {

            FormConditionType conditionType = currCondition.getKey();
            String condition = currCondition.getValue();

            // An empty condition gets no tokens, so it evaluates to false.
            if(TextUtils.isEmpty(condition)) {
                continue;
            }

            // Matcher to find the field references in the condition
            Matcher m = pattern.matcher(condition);

            // Add all field references to the current form field condition references
            while (m.find()) {

                FormField referenceFormField = null;
                String reference = condition.substring(m.start(), m.end());
                FieldPathUtils.PathValues fieldPathVal = FieldPathUtils.parsePath(reference);

                if (isMainForm()) {

                    referenceFormField = findFormField(fieldPathVal.getPageIndex(),
                                                        fieldPathVal.getFieldIndex());

                } else {

                    if (fieldPathVal.isSectionFieldPath()) {
                        referenceFormField = findFormField(DEFAULT_SECTION_PAGE_INDEX,
                                fieldPathVal.getSectionFieldIndex());
                    } else {
                        if (mainForm != null) {
                            referenceFormField = mainForm.findFormField(fieldPathVal.getPageIndex(),
                                                                        fieldPathVal.getFieldIndex());
                        }
                    }
                }

                if(referenceFormField != null) {
                    referenceFormField.addConditionReference(conditionType, fieldReference);
                }
            }

            //  compile the condition
            if(formField == null) {
                // Tokens are compiled after the references for the same reason as calculations: a
                // parse error stops the build but leaves the references already added.
                page.addConditionTokens(conditionType, calcParser.parseInfixExpression(condition));
            } else {
                formField.addConditionTokens(conditionType, calcParser.parseInfixExpression(condition));
            }
        }
    }

    /**
     * Re-evaluates the hidden conditions and the calculations of all the fields in the given page.
     */
    public void initCalcCondFieldValues(FieldsContainer page) {
        Log.debug("initCalcCondFieldValues(): page={}", page.getIndex());

        String fieldPath;

        if(page.getFields() != null && page.getFields().size() > 0) {

            for (FormField field : page.getFields()) {

                fieldPath = FieldPathUtils.buildPath(page.getIndex(), field.getIndex());

                boolean isConditionField = field.isConditionField(FormConditionType.Hidden);
                if (isConditionField) {
                    // The condition is evaluated before the calculation for each field, with
                    // forceUpdate, so the stored hidden flag is rewritten even if unchanged.
                    updateConditionField(FormConditionType.Hidden, fieldPath, 0, true);
                }

                boolean isCalcField = field.isCalculationField();
                if (isCalcField) {
                    updateCalculationField(fieldPath, 0);
                }
            }
        }
    }

    /**
     * Retrieve field data value using a field path representation. Hidden fields return null.
     *
     * @param fieldPathReference {@link String} representing the field parent page and index.
     *
     * @return The field value, or null when the field or its data is missing or hidden.
     */
    public Object getFieldValue(String fieldPathReference) {
        Object fieldValue = null;
        FieldPathUtils.PathValues formFieldPathVal = FieldPathUtils.parsePath(fieldPathReference);
        FormField formField = null;
        FormFieldData formFieldData = null;

        if(isMainForm()) {
            formField = findFormField(formFieldPathVal.getPageIndex(), formFieldPathVal.getFieldIndex());
            formFieldData = formData.findFieldValue(formFieldPathVal.getPageIndex(),
                    formFieldPathVal.getFieldIndex());
        } else {

            if(formFieldPathVal.isSectionFieldPath()) {
                formField = findFormField(DEFAULT_SECTION_PAGE_INDEX,
                        formFieldPathVal.getSectionFieldIndex());

                formFieldData = formData.findFieldValue(DEFAULT_SECTION_PAGE_INDEX,
                        formFieldPathVal.getSectionFieldIndex());
            } else {
                formField = mainForm.findFormField(formFieldPathVal.getPageIndex(), formFieldPathVal.getFieldIndex());
                formFieldData = mainFormData.findFieldValue(formFieldPathVal.getPageIndex(), formFieldPathVal.getFieldIndex());
            }
        }

        if(formField == null) {
            Log.error("getFieldValue(): Could not find form field with path: {}", fieldPathReference);
            return null;
        }

        if(formFieldData == null) {
            Log.error("getFieldValue(): Could not find form field data with path: {}", fieldPathReference);
            return null;
        }

        // Unlike the listener overload, a hidden field gives null rather than NullValue or zero,
        // and only the single value is returned.
        if(formFieldData.isHidden()) {

            return null;

        } else {

            fieldValue = formFieldData.getValue();
        }

        return fieldValue;
    }
}
