/*
 * Shows transfer forms in a searchable list. updateList stores the full list and resets the shown
 * list to it, the filter builds a matching subset on a worker thread, and publishResults swaps
 * that subset in on the UI thread. getCount, getItem and getView read only the shown list, so
 * positions always refer to it. Each row gets the name, status label and submit time, plus a color
 * theme chosen from the sync status, decline flag and draft flag.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.sollaren.customappbuilder.models.SyncStatusType
import com.sollaren.customappbuilder.models.TransferForm
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper
import com.sollaren.federal.R

import org.joda.time.format.DateTimeFormatter

/**
 * Adapter for transfers list.
 */
class CustomTransferListAdapter(val context: Context) : BaseAdapter(), Filterable {
    private class ViewHolder {
        var syncStatusColor: View? = null
        var formName: TextView? = null
        var transferStatus: TextView? = null
        var transferDraftSaved: TextView? = null
        var transferSubmitted: TextView? = null
    }

    /**
     * Colors are resolved once at construction, so getView only applies stored ints.
     */
    private val textColorDark = context.resources.getColor(R.color.black_100)
    private val textColorLight = context.resources.getColor(R.color.black_50)
    private val syncStatusColorGreen = context.resources.getColor(R.color.transfers_list_row_sync_status_green)
    private val syncStatusColorRed = context.resources.getColor(R.color.transfers_list_row_sync_status_red)
    private val syncStatusColorBlue = context.resources.getColor(R.color.transfers_list_row_sync_status_blue)
    private val syncStatusColorTransparent = context.resources.getColor(R.color.transparent)
    /**
     * transfers is the full list from updateList, while filteredTransfers is what the list shows
     * and is either that same list or a filter result.
     */
    private var transfers: List<TransferForm>? = null
    private var filteredTransfers: List<TransferForm>? = null
    private var dateTimeFormat: DateTimeFormatter = DateTimeFormatHelper.getFullDateShortTimeFormatter(context)
    private val transferFilter = TransferFilter()

    override fun getCount(): Int {
        return filteredTransfers?.size ?: 0
    }

    override fun getFilter(): Filter {
        return transferFilter
    }

    override fun getItem(position: Int): Any? {
        val transfers = filteredTransfers

        // getOrNull returns null for a position outside the shown list, and getView then leaves
        // the row untouched.
        return transfers?.getOrNull(position)
    }

    override fun getItemId(position: Int): Long {
        // Every row reports the same id, so ids cannot tell rows apart.
        return -1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View
        val viewHolder: ViewHolder

        if (convertView == null) {
            viewHolder = ViewHolder()

            view = LayoutInflater.from(context).inflate(R.layout.list_row_transfer, parent, false)

            viewHolder.syncStatusColor = view.findViewById<View>(R.id.transferListRowSyncStatusColor) as View
            viewHolder.formName = view.findViewById<View>(R.id.transferListRowFormName) as TextView
            viewHolder.transferStatus = view.findViewById<View>(R.id.transferListRowTransferStatus) as TextView
            viewHolder.transferSubmitted = view.findViewById<View>(R.id.transferListRowTransferSubmitted) as TextView
            viewHolder.transferDraftSaved = view.findViewById<View>(R.id.transferListRowDraftSaved) as TextView

            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        // Every bind sets the texts, the draft label visibility and the colors, since a recycled
        // row may still carry another transfer's theme.
        getItem(position)?.let {
            val transfer = it as TransferForm

            viewHolder.formName?.text = transfer.name
            viewHolder.transferStatus?.text = transfer.getTransferStatusLabel(context)
            viewHolder.transferSubmitted?.text = dateTimeFormat.print(transfer.lastSubmitted)
            viewHolder.transferDraftSaved?.visibility = if (transfer.draftSaved) View.VISIBLE else View.GONE

            // Color themes:
            // Red background with dark text for removed or declined transfers
            // Green background with dark text for new transfers
            // Blue background with light text for draft
            // No colored background with light text for everything else
            if (transfer.syncStatus == SyncStatusType.Removed || (transfer.declined && transfer.syncStatus == SyncStatusType.New)) {
                // Branch order decides the theme: a declined New transfer turns red before the
                // green branch is tested, and a New transfer with a saved draft stays green
                // because the draft branch comes later. For example, New, not declined and
                // draftSaved true gives green with dark text while the draft label stays visible.
                viewHolder.syncStatusColor?.setBackgroundColor(syncStatusColorRed)
                viewHolder.formName?.setTextColor(textColorDark)
                viewHolder.transferStatus?.setTextColor(textColorDark)
                viewHolder.transferSubmitted?.setTextColor(textColorDark)
            } else if (transfer.syncStatus == SyncStatusType.New) {
                viewHolder.syncStatusColor?.setBackgroundColor(syncStatusColorGreen)
                viewHolder.formName?.setTextColor(textColorDark)
                viewHolder.transferStatus?.setTextColor(textColorDark)
                viewHolder.transferSubmitted?.setTextColor(textColorDark)
            } else if (transfer.draftSaved) {
                viewHolder.syncStatusColor?.setBackgroundColor(syncStatusColorBlue)
                viewHolder.formName?.setTextColor(textColorLight)
                viewHolder.transferStatus?.setTextColor(textColorLight)
                viewHolder.transferSubmitted?.setTextColor(textColorLight)
            } else {
                viewHolder.syncStatusColor?.setBackgroundColor(syncStatusColorTransparent)
                viewHolder.formName?.setTextColor(textColorLight)
                viewHolder.transferStatus?.setTextColor(textColorLight)
                viewHolder.transferSubmitted?.setTextColor(textColorLight)
            }
        }

        return view
    }

    /**
     * Replaces both lists and drops any active filter, so a later filter call works on this new
     * full list.
     */
    fun updateList(transfers: List<TransferForm>?) {
        this.transfers = transfers
        filteredTransfers = transfers
        notifyDataSetChanged()
    }

    private inner class TransferFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()

            // An empty constraint leaves values null, which publishResults reads as a request to
            // show everything.
            val constraintString = constraint.toString()

            if (constraintString.isNotEmpty()) {
                val entityList = transfers?.filter {
                    // A transfer matches when the constraint occurs, ignoring case, anywhere in
                    // the name, status label and formatted submit time joined with no separator.
                    // For example, name "Crate" with label "Sent" gives "CrateSent", so the
                    // constraint "tese" matches across the join.
                    val entityString = it.name + it.getTransferStatusLabel(context) + dateTimeFormat.print(it.lastSubmitted)

                    entityString.contains(constraintString, true)
                }

                entityList?.let {
                    filterResults.values = entityList
                    filterResults.count = entityList.size
                }
            }

            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            if (results.values != null) {
                // Non-null values are the matched subset, possibly empty; null comes only from an
                // empty constraint or an unset full list, and restores the full list.
                filteredTransfers = results.values as List<TransferForm>
            } else {
                filteredTransfers = transfers
            }
            notifyDataSetChanged()
        }
    }
}
