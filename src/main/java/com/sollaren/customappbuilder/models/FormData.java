/*
 * Holds one filled-in form: header and module ids, creation and submission times and locations, a
 * flat list of FormFieldData values and an optional transfer. Lookups scan FieldValues for
 * matching page, field, instance and section field indexes, where -1 means the part is absent and
 * a page's own entry has field index -1. JSON goes through a private Gson that skips the dirty
 * flag and passes a delta flag to the field-data adapter. toJson() writes in delta mode, and
 * fromJson always reads in delta mode.
 */
package com.sollaren.customappbuilder.models;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormData extends BaseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long CompanyModuleId;
    private String ModuleVersion;
    private Date Created;
    private Date Submitted;
    private long FormHeaderId;
    private Location CreatedAt;
    private Location SubmittedAt;
    private boolean IsDelta;
    /**
     * A form-level change flag. The exclusion strategy in getGson keeps it out of JSON, and
     * isDirty combines it with each value's own flag.
     */
    private boolean dirty;
    /**
     * Starts as an empty list so the finder loops need no null check; setFieldValues can replace
     * it.
     */
    private List<FormFieldData> FieldValues = new ArrayList<>();
    @SerializedName("Transfer")
    private Transfer transfer;
    @SerializedName("FormStatusId")
    private long formStatusId;

    /**
     * Parses with this class's Gson rather than BaseModel's. That Gson registers only the
     * form-field, Date and Transfer adapters and applies the dirty exclusion.
     */
    public static FormData fromJson(String json) {
        return getGson(true).fromJson(json, FormData.class);
    }

    private static Gson getGson(boolean delta) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(com.google.gson.FieldAttributes fieldAttributes) {
                // Matches by field name alone, so a field named dirty is skipped in every class
                // this Gson writes or reads, nested ones included.
                return fieldAttributes.getName().equals("dirty");
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        });
        // Unlike in BaseModel, the field-data factory here receives the caller's delta flag.
        gsonBuilder.registerTypeAdapterFactory(new FormFieldDataTypeAdapterFactory(delta));
        gsonBuilder.registerTypeAdapter(Date.class, new ISODateTypeAdapter());
        gsonBuilder.registerTypeAdapter(Transfer.class, new TransferTypeAdapter());
        return gsonBuilder.create();
    }

    public void clearFieldValues(int startPageIndex, List<FormPage> pageList) {

        int pageListSize = pageList.size();
        // Positions from startPageIndex to the end index pageList, while values are matched by
        // each page's getIndex. Example: startPageIndex 2 with page indexes 0, 1, 5, 6 clears the
        // non-empty values on pages 5 and 6.
        for (int i = startPageIndex; i < pageListSize; i++) {
            int pageIndex = pageList.get(i).getIndex();
            for (FormFieldData fieldData : FieldValues) {
                if (fieldData.getPageIndex() == pageIndex
                        && !fieldData.isEmpty()) {
                    fieldData.clear();
                }
            }
        }
    }

    @Override
    public boolean equals(Object other) {

        if (!(other instanceof FormData)) {
            return false;
        }
        FormData that = (FormData) other;

        // IsDelta and dirty are not part of equality.
        return this.FormHeaderId == that.FormHeaderId
                && this.CompanyModuleId == that.CompanyModuleId
                && Utilities.areObjectsEqual(this.ModuleVersion, that.ModuleVersion)
                && Utilities.areObjectsEqual(this.Created, that.Created)
                && Utilities.areObjectsEqual(this.Submitted, that.Submitted)
                && Utilities.areObjectsEqual(this.CreatedAt, that.CreatedAt)
                && Utilities.areObjectsEqual(this.SubmittedAt, that.SubmittedAt)
                && Utilities.areListsEqual(this.FieldValues, that.FieldValues)
                && this.formStatusId == that.formStatusId
                && Utilities.areObjectsEqual(this.transfer, that.transfer);
    }

    public List<FormFieldData> findBinaryFieldValues() {

        List<FormFieldData> binaryFormFieldsData = new ArrayList<>();

        for (FormFieldData fieldData : FieldValues) {
            if (fieldData.getValue() instanceof FormFieldBinaryData
                    && !fieldData.isHidden()
                    && !fieldData.isDeleted()
                    && !fieldData.isReadOnly()) {
                binaryFormFieldsData.add(fieldData);
            }
        }
        return binaryFormFieldsData;
    }

    public FormFieldData findFieldValue(String path) {

        // Only the page and field parts of the path are used; instance and section parts are
        // ignored, and only entries with no instance number match.
        FieldPathUtils.PathValues pathValues = FieldPathUtils.parsePath(path);

        for (FormFieldData fieldData : FieldValues) {
            if (fieldData.getPageIndex() == pathValues.getPageIndex()
                    && fieldData.getFieldIndex() == pathValues.getFieldIndex()
                    && fieldData.getInstanceNum() == -1) {
                return fieldData;
            }
        }
        return null;
    }

    public FormFieldData findFieldValue(int pageIndex, int fieldIndex) {

        for (FormFieldData fieldData : FieldValues) {
            if (fieldData.getPageIndex() == pageIndex
                    && fieldData.getFieldIndex() == fieldIndex
                    && fieldData.getInstanceNum() == -1) {
                return fieldData;
            }
        }
        return null;
    }

    /**
     * Requires section field index -1, so entries with the same page, field and instance but with
     * a section field index are skipped.
     */
    public FormFieldData findFieldValue(int pageIndex, int fieldIndex, int instanceNum) {

        for (FormFieldData fieldData : FieldValues) {
            if (fieldData.getPageIndex() == pageIndex
                    && fieldData.getFieldIndex() == fieldIndex
                    && fieldData.getInstanceNum() == instanceNum
                    && fieldData.getSectionFieldIndex() == -1) {
                return fieldData;
            }
        }
        return null;
    }

    public FormFieldData findFieldValue(int pageIndex, int fieldIndex, int instanceNum, int sectionFieldIndex) {

        for (FormFieldData fieldData : FieldValues) {
            if (fieldData.getPageIndex() == pageIndex
                    && fieldData.getFieldIndex() == fieldIndex
                    && fieldData.getInstanceNum() == instanceNum
                    && fieldData.getSectionFieldIndex() == sectionFieldIndex) {
                return fieldData;
            }
        }
        return null;
    }

    /**
     * Collects every entry of the field that has an instance number, section field entries
     * included, in list order.
     */
    public List<FormFieldData> findInstanceFieldValues(int pageIndex, int fieldIndex) {

        List<FormFieldData> instanceFormFieldsData = new ArrayList<>();

        for (FormFieldData fieldData : FieldValues) {
            if (fieldData.getPageIndex() == pageIndex
                    && fieldData.getFieldIndex() == fieldIndex
                    && fieldData.getInstanceNum() != -1) {
                instanceFormFieldsData.add(fieldData);
            }
        }

        return instanceFormFieldsData;
    }

    /**
     * The first entry for the page with field index -1 is the page's own entry.
     */
    public FormFieldData findPageValue(int pageIndex) {

        for (FormFieldData fieldData : FieldValues) {
            if (fieldData.getPageIndex() == pageIndex
                    && fieldData.getFieldIndex() == -1) {
                return fieldData;
            }
        }

        return null;
    }

    /**
     * Walks back from the position before currentPageNumber and returns the first position whose
     * page entry is not hidden, or -1. A page with no page entry is passed over. Example: with
     * currentPageNumber 3, position 2 hidden and position 1 visible, the result is 1.
     */
    public int findPreviousVisiblePageNumber(int currentPageNumber, List<FormPage> pages) {

        for (int i = currentPageNumber - 1; i >= 0; i--) {
            int pageIndex = pages.get(i).getIndex();
            for (FormFieldData fieldData : FieldValues) {
                if (fieldData.getPageIndex() == pageIndex
                        && fieldData.getFieldIndex() == -1) {
                    if (!fieldData.isHidden()) {
                        return i;
                    } else {
                        // Only the first page entry of a page is checked; break moves on to the
                        // next earlier position.
                        break;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Uses the same filter as findBinaryFieldValues: hidden, deleted and read-only entries are
     * left out.
     */
    public List<FormFieldData> findSectionFieldValues() {

        List<FormFieldData> sectionFormFieldsData = new ArrayList<>();

        for (FormFieldData fieldData : FieldValues) {
            if (fieldData.isSectionField()
                    && !fieldData.isHidden()
                    && !fieldData.isDeleted()
                    && !fieldData.isReadOnly()) {
                sectionFormFieldsData.add(fieldData);
            }
        }
        return sectionFormFieldsData;
    }

    /**
     * Only visible, not deleted and writable entries count, and their binary type must equal
     * binaryDataType.
     */
    public List<String> getBinaryIds(int binaryDataType) {
        List<String> imageIds = new ArrayList<>();
        for (FormFieldData fieldData : FieldValues) {
            if (fieldData.getValue() instanceof FormFieldBinaryData
                    && !fieldData.isHidden()
                    && !fieldData.isDeleted()
                    && !fieldData.isReadOnly()) {
                FormFieldBinaryData binaryData = (FormFieldBinaryData) fieldData.getValue();
                if (binaryData.getBinaryDataType() == binaryDataType) {
                    imageIds.add(binaryData.getId());
                }
            }
        }
        return imageIds;
    }

    public long getCompanyModuleId() {
        return CompanyModuleId;
    }

    public Date getCreated() {
        return Created;
    }

    public Location getCreatedAt() {
        return CreatedAt;
    }

    public List<FormFieldData> getFieldValues() {
        return FieldValues;
    }

    public long getFormHeaderId() {
        return FormHeaderId;
    }

    public long getFormStatusId() {
        return formStatusId;
    }

    public String getModuleVersion() {
        return ModuleVersion;
    }

    public Date getSubmitted() {
        return Submitted;
    }

    public Location getSubmittedAt() {
        return SubmittedAt;
    }

    public Transfer getTransfer() {
        return transfer;
    }

    public boolean isDirty() {

        // True if the form-level flag is set or if any value reports itself dirty.
        if (dirty) {
            return true;
        }
        for (FormFieldData fieldData : FieldValues) {
            if (fieldData.isDirty()) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {

        // An empty FieldValues list counts as empty.
        for (FormFieldData fieldData : FieldValues) {
            if (!fieldData.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean isTransfer() {

        return transfer != null;
    }

    public boolean isTransferCancel() {
        return transfer != null && transfer.isCancel();
    }

    public boolean isTransferDeclineOrCancel() {

        return transfer != null && transfer.isDeclineOrCancel();
    }

    /**
     * Removes one entry. If it is an instance, later instances of the same field move down by one
     * so the numbers stay contiguous. Example: removing instance 1 of 0, 1, 2, 3 turns 2 into 1
     * and 3 into 2.
     */
    public void removeFieldValue(FormFieldData fieldData) {
        FieldValues.remove(fieldData);

        // We will keep track of the current instance num in order to access next section instances and increase instance num.
        int instNum = fieldData.getInstanceNum();

        // We will reset the instance num index for section fields to keep them in proper order.
        if (instNum != -1) {

            FormFieldData nextFieldData;
            // Lookup uses the three-index finder, so only entries with section field index -1 are
            // renumbered. Each search asks for the next old number, which a lowered entry no
            // longer holds, so no entry is renumbered twice.
            while ((nextFieldData = findFieldValue(fieldData.getPageIndex(), fieldData.getFieldIndex(), ++instNum)) != null) {
                nextFieldData.setInstanceNum(nextFieldData.getInstanceNum() - 1);
                // Called after setInstanceNum so the rebuilt path uses the new instance number.
                nextFieldData.constructPath();
            }
        }
    }

    public void removeFieldValues() {
        FieldValues.clear();
    }

    public void setCompanyModuleId(long companyModuleId) {
        CompanyModuleId = companyModuleId;
    }

    public void setCreated(Date created) {
        Created = created;
    }

    public void setCreatedAt(Location createdAt) {
        CreatedAt = createdAt;
    }

    public void setDelta(boolean delta) {
        IsDelta = delta;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setFieldValues(List<FormFieldData> fieldValues) {
        FieldValues = fieldValues;
    }

    public void setFormHeaderId(long formHeaderId) {
        FormHeaderId = formHeaderId;
    }

    public void setModuleVersion(String moduleVersion) {
        ModuleVersion = moduleVersion;
    }

    public void setSubmitted(Date submitted) {
        Submitted = submitted;
    }

    public void setSubmittedAt(Location submittedAt) {
        SubmittedAt = submittedAt;
    }

    /**
     * Sets the status id and a new Transfer built from the other arguments, replacing any earlier
     * transfer.
     */
    public void setTransfer(int id, String address, TransferActionType type, String reason, boolean cancel, long formStatusId) {

        this.formStatusId = formStatusId;
        transfer = new Transfer(id, address, type, reason, cancel);
    }

    public void snapshot() {
        for (FormFieldData fieldData : FieldValues) {
            fieldData.snapshot();
        }
    }

    @Override
    public String toJson() {
        // The default is delta mode; toJson(false) writes the other mode.
        return toJson(true);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "FormHeaderId=%d", FormHeaderId);
    }

    public String toJson(boolean delta) {
        // Serializes as FormData through this class's Gson, so the dirty exclusion and Transfer
        // adapter apply, then passes the text through Utilities.encodeUtf8.
        return Utilities.encodeUtf8(getGson(delta).toJson(this, FormData.class));
    }

    public void setTransfer(Transfer transfer) {
        this.transfer = transfer;
    }
}
