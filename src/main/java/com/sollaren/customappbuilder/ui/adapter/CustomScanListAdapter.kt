/*
 * Backs a list of scanned values, where each row shows a form field's scan text and, unless the
 * adapter is read-only, a trash icon whose click hands that field to the Listener. The caller owns
 * the list and the adapter never changes it, so after removing an item the caller must call
 * updateList to redraw the rows.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.FormFieldScanData
import com.sollaren.federal.R

class CustomScanListAdapter(
        private val context: Context,
        private val scanFieldDataList: List<FormFieldData>?,
        private val listener: Listener,
        private val readOnly: Boolean)
    : BaseAdapter() {

    /**
     * One shared click listener serves every row and reads the field from the icon's tag, which
     * getView resets on each bind, so a recycled row deletes the item it currently shows.
     */
    private val onTrashCanClickListener = View.OnClickListener { view ->
        listener.onScanDeleted(view.tag as FormFieldData)
    }

    private data class ViewHolder(
            val scanValue: TextView,
            val trashCanIcon: ImageView)

    interface Listener {
        fun onScanDeleted(formFieldData: FormFieldData)
    }

    override fun getCount(): Int {
        return scanFieldDataList?.size ?: 0
    }

    override fun getItem(position: Int): Any? {
        return scanFieldDataList?.get(position)
    }

    override fun getItemId(position: Int): Long {
        return -1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        val viewHolder: ViewHolder

        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_row_scan, parent, false)

            viewHolder = ViewHolder(
                    scanValue = view.findViewById<View>(R.id.listRowScanValue) as TextView,
                    trashCanIcon = view.findViewById<View>(R.id.listRowScanTrashIcon) as ImageView)

            // The read-only choice is applied only when a row is inflated, which holds because
            // readOnly is fixed for the adapter's lifetime.
            if (readOnly) {
                viewHolder.trashCanIcon.visibility = View.GONE
            } else {
                viewHolder.trashCanIcon.setOnClickListener(onTrashCanClickListener)
            }

            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        val item = getItem(position)

        if (item != null) {
            val scanFieldData = item as FormFieldData

            // Each item's value must be a FormFieldScanData, otherwise this cast throws.
            viewHolder.scanValue.text = (scanFieldData.value as FormFieldScanData).scanValue
            viewHolder.trashCanIcon.tag = scanFieldData
        }

        return view
    }

    fun updateList() {
        notifyDataSetChanged()
    }
}
