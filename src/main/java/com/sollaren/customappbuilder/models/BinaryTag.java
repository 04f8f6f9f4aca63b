/*
 * A serializable key for one binary value of a form field. It is built from a FormFieldData by
 * fromFormFieldData and is otherwise filled through setters. The page index, field index and
 * zero-based image index locate the binary. The flags record whether it is a picture, belongs to a
 * section, and is read-only, delete-only or not found.
 */
package com.sollaren.customappbuilder.models;

import java.io.Serializable;

/**
 * Identifies one image or audio binary of a form: where its field is, which instance it is and the
 * binary data itself.
 */
public class BinaryTag implements Serializable {

    /**
     * Set explicitly so that serialized tags stay compatible when the class changes, rather than
     * relying on a computed value.
     */
    private static final long serialVersionUID = 1L;

    private String formHeaderId;
    private int pageIndex;
    private int fieldIndex;
    /**
     * Zero-based, unlike the one-based instance number it is taken from.
     */
    private int imageIndex;
    private FormFieldBinaryData ffbd;
    private boolean picture;
    private boolean section;
    /**
     * readOnly, deleteOnly and notFound are not set by fromFormFieldData, so they stay false until
     * their setters are called.
     */
    private boolean readOnly;
    private boolean deleteOnly;
    private boolean notFound;

    /**
     * Tag of the binary held by formFieldData, an instance entry whose instance numbers start at 1.
     */
    public static BinaryTag fromFormFieldData(FormFieldData formFieldData, boolean picture, boolean section, String formHeaderId) {
        BinaryTag tag = new BinaryTag();
        tag.formHeaderId = formHeaderId;
        tag.pageIndex = formFieldData.getPageIndex();
        tag.fieldIndex = formFieldData.getFieldIndex();
        // Instance numbers start at 1 and imageIndex starts at 0, so instance 3 becomes image
        // index 2.
        tag.imageIndex = formFieldData.getInstanceNum() - 1;
        // The cast throws ClassCastException if the field value is not a FormFieldBinaryData; a
        // null value gives a null ffbd.
        tag.ffbd = (FormFieldBinaryData) formFieldData.getValue();
        tag.picture = picture;
        tag.section = section;
        return tag;
    }

    public String getFormHeaderId() {
        return formHeaderId;
    }

    public void setFormHeaderId(String formHeaderId) {
        this.formHeaderId = formHeaderId;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public void setFieldIndex(int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    public FormFieldBinaryData getFfbd() {
        return ffbd;
    }

    public void setFfbd(FormFieldBinaryData ffbd) {
        this.ffbd = ffbd;
    }

    public void setPicture(boolean picture) {
        this.picture = picture;
    }

    public boolean isSection() {
        return section;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isDeleteOnly() {
        return deleteOnly;
    }

    public void setDeleteOnly(boolean deleteOnly) {
        this.deleteOnly = deleteOnly;
    }

    public boolean isNotFound() {
        return notFound;
    }

    public void setNotFound(boolean notFound) {
        this.notFound = notFound;
    }
}
