/*
 * Lists transfer users by name, with a search that ignores case and one highlighted row.
 * updateList sets both the full and shown lists, the filter narrows the shown list by name
 * substring, and setSelectedIndex marks a position in the shown list to draw in the selection
 * color.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.sollaren.customappbuilder.models.TransferUser
import com.sollaren.federal.R

class CustomTransferUserAdapter(val context: Context) : BaseAdapter(), Filterable {
    private class ViewHolder {
        var transferUserName: TextView? = null
    }

    private val selectedColor = context.resources.getColor(R.color.list_row_selected_color)
    private var transferUsers: List<TransferUser>? = null
    private var filteredTransferUsers: List<TransferUser>? = null
    private val transferFilter = TransferFilter()
    /**
     * -1 means no row is selected; any other value is a position in the shown list, not in the
     * full list.
     */
    private var selectedIndex = -1

    override fun getCount(): Int {
        return filteredTransferUsers?.size ?: 0
    }

    override fun getFilter(): Filter {
        return transferFilter
    }

    override fun getItem(position: Int): Any? {
        val users = filteredTransferUsers

        return users?.getOrNull(position)
    }

    override fun getItemId(position: Int): Long {
        return -1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder

        if (convertView == null) {
            viewHolder = ViewHolder()

            view = LayoutInflater.from(context).inflate(R.layout.list_row_transfer_user, parent, false)

            viewHolder.transferUserName = view.findViewById<View>(R.id.transferUserName) as TextView

            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        getItem(position)?.let {
            val transferUser = it as TransferUser // no index - out of bounds

            viewHolder.transferUserName?.let {
                // safe - will be within indexes of transfer users
                it.text = transferUser.name

                // Every bind sets the background to either the selection color or transparent, so
                // a recycled row never keeps an old highlight; for example, with selectedIndex 2
                // only position 2 is colored.
                if (selectedIndex != -1 && position == selectedIndex) {
                    it.setBackgroundColor(selectedColor)
                } else {
                    it.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }

        return view
    }

    /**
     * Redraws all rows so the previous highlight is cleared and the new one is drawn.
     */
    fun setSelectedIndex(selectedIndex: Int) {
        this.selectedIndex = selectedIndex
        notifyDataSetChanged()
    }

    fun updateList(transferUsers: List<TransferUser>) {
        this.transferUsers = transferUsers
        filteredTransferUsers = transferUsers
        notifyDataSetChanged()
    }

    private inner class TransferFilter : Filter() {
        /**
         * Unlike the transfer filter, an empty constraint matches every name, since any string
         * contains the empty string, so clearing the search restores the full list through the
         * normal path.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()

            val entityList = transferUsers?.filter {
                it.name.contains(constraint.toString(), true)
            }

            entityList?.let {
                filterResults.values = entityList
                filterResults.count = entityList.size
            }

            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Values are null only when no full list has been set yet, and then the shown list and
            // view stay as they were.
            results.values?.let {
                filteredTransferUsers = it as List<TransferUser>
                notifyDataSetChanged()
            }
        }
    }
}
