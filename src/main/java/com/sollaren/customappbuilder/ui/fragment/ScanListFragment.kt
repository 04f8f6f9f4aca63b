/*
 * Shows the scans collected for a form in a list with a count banner, and lets the user view or
 * delete each one. The scan list and deletions both go through the target fragment's Listener,
 * captured in onAttach. onViewCreated fetches the list once and hands it to CustomScanListAdapter.
 * A delete request from the adapter raises a confirmation dialog, and a positive answer forwards
 * the item to the host and then refreshes the banner and the adapter. The action bar is hidden
 * while the fragment is attached and shown again on detach.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.ui.ids.ViewIds
import com.sollaren.customappbuilder.models.FormFieldData
import com.sollaren.customappbuilder.models.FormFieldScanData
import com.sollaren.customappbuilder.ui.adapter.CustomScanListAdapter
import com.sollaren.customappbuilder.utilities.hideActionBar
import com.sollaren.customappbuilder.utilities.showActionBar
import com.sollaren.federal.R

class ScanListFragment : BaseFragment(), ConfirmDialogFragment.Listener, AlertDialogFragment.Listener,
    CustomScanListAdapter.Listener {

    companion object {

        const val TAG = "com.sollaren.customappbuilder.ui.fragment.ScannerListFragment"

        private const val DIALOG_ID_DELETE_SCAN = 1

        private const val DIALOG_ID_SCAN_VALUE = 2

        const val READ_ONLY = "read_only"

        @JvmStatic
        fun newInstance(readOnly: Boolean): ScanListFragment {
            val fragment = ScanListFragment()
            val args = Bundle().apply {
                putBoolean(READ_ONLY, readOnly)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set only when the target fragment implements Listener; when it is null, the list stays null
     * and confirmed deletes are not forwarded anywhere.
     */
    private var listener: Listener? = null

    /**
     * Fetched once in onViewCreated. The banner count is the size of this same list object, so the
     * count changes after a delete only if the host removes the item from it.
     */
    private var scanFieldDataList: List<FormFieldData>? = null

    private fun updateScanListCountLabel() {
        val textViewScanListCountLabel = requireView().findViewById<TextView>(ViewIds.scanListCountLabel)
        // A null list shows as 0, which happens when there is no listener or the host returns
        // null.
        textViewScanListCountLabel.text = resources.getString(
            R.string.banner_scans,
            this.scanFieldDataList?.size ?: 0
        )
    }

    override fun dialogPositive(dialogId: Int, o: Any?) {
        // o must be a FormFieldData or the cast throws; any positive answer is handled as a
        // delete, whatever the dialogId.
        listener?.onScanDeleted(o as FormFieldData)
        updateScanListCountLabel()
        val listView = requireView().findViewById<ListView>(ViewIds.scanListView)
        (listView.adapter as CustomScanListAdapter).updateList()
    }

    override fun dialogNegative(dialogId: Int, o: Any?) {}

    override fun dialogDismissed(dialogId: Int, id1: Long, id2: Long) {}


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (targetFragment is Listener) {
            listener = targetFragment as Listener?
        }
        hideActionBar(this, activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_scan_list, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        showActionBar(this, activity)
    }

    /**
     * Called by the adapter when a row asks to be deleted. Nothing is removed here; this only
     * shows a confirmation carrying the item, and the removal happens in dialogPositive.
     */
    override fun onScanDeleted(scanFieldData: FormFieldData) {
        showConfirmDialog(
            DIALOG_ID_DELETE_SCAN,
            R.string.really_delete_scan,
            R.string.delete,
            R.string.cancel,
            scanFieldData
        )

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scanFieldDataList = listener?.getScanDataList()
        updateScanListCountLabel()

        val listView = requireView().findViewById<ListView>(ViewIds.scanListView)
        listView.setAdapter(
            CustomScanListAdapter(
                listView.getContext(),
                this.scanFieldDataList,
                this,
                arguments!!.getBoolean(READ_ONLY)
            )
        )
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Each row is a FormFieldData whose value must be a FormFieldScanData; its raw
                // scanValue is shown in a plain alert.
                val scanFieldData = parent.getItemAtPosition(position) as FormFieldData
                val scanValue = (scanFieldData.value as FormFieldScanData).scanValue
                showAlertDialog(DIALOG_ID_SCAN_VALUE, scanValue, 0, 0)

            }
        })

        requireView().findViewById<Button>(ViewIds.scanListCloseButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Closing returns to the previous back-stack entry instead of finishing the
                    // activity.
                    fragmentManager!!.popBackStack()
                }
            })
    }


    interface Listener {

        fun getScanDataList(): List<FormFieldData>?

        fun onScanDeleted(scanFieldData: FormFieldData)

    }
}
