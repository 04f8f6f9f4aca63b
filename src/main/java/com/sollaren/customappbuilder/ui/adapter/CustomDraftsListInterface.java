package com.sollaren.customappbuilder.ui.adapter;

/**
 * Told by the drafts adapters when a row's delete icon is tapped.
 */
public interface CustomDraftsListInterface {
    void deleteItem(int position);
}
