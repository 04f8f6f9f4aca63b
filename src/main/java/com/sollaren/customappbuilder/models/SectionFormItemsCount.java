/*
 * Fixed count of stored items for one section field, keyed by page index and field index within
 * the page.
 */
package com.sollaren.customappbuilder.models;

/**
 * How many items are stored for one repeatable or table section field.
 */
public class SectionFormItemsCount {
    /**
     * All three values are final and set only in the constructor.
     */
    private final int pageIndex;
    private final int fieldIndex;
    private final int itemsCount;

    public SectionFormItemsCount(int pageIndex, int fieldIndex, int itemsCount) {
        this.pageIndex = pageIndex;
        this.fieldIndex = fieldIndex;
        this.itemsCount = itemsCount;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getFieldIndex() {
        return fieldIndex;
    }

    public int getItemsCount() {
        return itemsCount;
    }
}
