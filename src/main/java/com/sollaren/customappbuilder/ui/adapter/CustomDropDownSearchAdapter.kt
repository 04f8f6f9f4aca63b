/*
 * Shows a map's entries as a searchable RecyclerView list and reports the clicked entry's key and
 * value to a ClickListener. CustomFilter matches against the unfiltered entries, and
 * publishResults swaps the shown list and sets the list state. That state drives getItemCount and
 * getItemViewType, so a search with no matches shows one row holding the empty-results TextView
 * instead of data rows.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sollaren.federal.R

import java.util.LinkedHashMap
import java.util.Locale

class CustomDropDownSearchAdapter(
    private val context: Context,
    mapData: LinkedHashMap<String, String>,
    private val listener: ClickListener,
    private val emptyView: TextView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * Holds every entry in map iteration order and is never reassigned, so each search starts from
     * the full set.
     */
    private val originalArrayData: MutableList<MutableMap.MutableEntry<String, String>> = mutableListOf()
    /**
     * Starts as the same list object as originalArrayData, so the addAll in init fills both;
     * filtering later points it at a result list.
     */
    private var arrayData = originalArrayData
    private var listState = ListState.NORMAL
    private val customFilter = CustomFilter()

    init {
        arrayData.addAll(mapData.entries)

        // The empty-results text is set once here, because that view is reused as the lone row in
        // EMPTY state.
        emptyView.text = this.context.getString(R.string.custom_list_no_results_found)
    }

    override fun getFilter(): Filter {
        return customFilter
    }

    override fun getItemCount(): Int {
        return when (listState) {
            // EMPTY always yields exactly one row, the empty view, whatever arrayData holds.
            ListState.EMPTY -> 1
            else -> arrayData.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (listState) {
            ListState.EMPTY -> VIEW_TYPE_EMPTY
            else -> VIEW_TYPE_DATA
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Empty-state holders are skipped, so the empty row keeps the text set in init.
        if (holder is ItemHolder) {
            holder.item.text = arrayData[position].value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_EMPTY -> SimpleViewHolder(
                emptyView
            )
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.list_row_drop_down_search, parent, false) as TextView
                ItemHolder(view)
            }
        }
    }

    fun setListState(listState: ListState) {
        this.listState = listState
        notifyDataSetChanged()
    }

    inner class ItemHolder(val item: TextView) : RecyclerView.ViewHolder(item), View.OnClickListener {

        init {
            item.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // adapterPosition indexes the current, possibly filtered, arrayData, so row 0 after a
            // search maps to the first match.
            val entry = arrayData[adapterPosition]
            listener.onClick(entry.key, entry.value)
        }
    }

    inner class SimpleViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    private inner class CustomFilter : Filter() {
        override fun convertResultToString(selectedItem: Any): CharSequence {
            // Treats the item as a map entry and shows its value, for example "Texas" for the
            // entry "TX" to "Texas".
            val entry = selectedItem as MutableMap.MutableEntry<*, *>
            return entry.value as CharSequence
        }

        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResult = FilterResults()

            if (TextUtils.isEmpty(constraint)) {
                // An empty query restores the original list object itself, so every entry shows
                // again.
                filterResult.values = originalArrayData
                filterResult.count = originalArrayData.size
            } else {
                val items = mutableListOf<MutableMap.MutableEntry<String, String>>()
                // Both query and value are upper-cased with the default locale, so "tex" matches
                // "Texas" anywhere in the string.
                val compareString = constraint.toString().uppercase(Locale.getDefault())

                for (entry in originalArrayData) {
                    val value = entry.value
                    val compareValue = value.uppercase(Locale.getDefault())

                    if (compareValue.contains(compareString)) {
                        items.add(entry)
                    }
                }

                filterResult.values = items
                filterResult.count = items.size
            }

            return filterResult
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            arrayData = results.values as MutableList<MutableMap.MutableEntry<String, String>>

            // A result with zero entries switches to EMPTY, so one empty-results row shows instead
            // of a blank list.
            if (arrayData.size == 0) {
                setListState(ListState.EMPTY)
            } else {
                setListState(ListState.NORMAL)
            }

            notifyDataSetChanged()
        }
    }

    interface ClickListener {
        fun onClick(key: String?, value: String?)
    }

    enum class ListState {
        EMPTY,
        NORMAL
    }

    companion object {
        /**
         * These only need to differ from each other, because onCreateViewHolder tells row types
         * apart by comparing them.
         */
        private const val VIEW_TYPE_EMPTY = 100
        private const val VIEW_TYPE_DATA = 101
    }
}
