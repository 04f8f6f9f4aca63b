/*
 * Shows the locally stored transfer forms in a searchable, sortable list and lets the user pull or
 * tap to reload them from the server. onViewCreated builds the adapter and calls updateTransfers,
 * which reads forms from the data access layer using the persisted sort options and hands them to
 * the adapter. refreshTransfers asks the API client for active transfers under the CANCEL_REFRESH
 * tag; on success it ignores the result and reloads from the data layer through updateTransfers,
 * and onPause cancels the request by the same tag. The checkTransferEngineVersionSupported flag
 * makes the engine-version check run once per reload cycle and survives instance state. Item taps,
 * login errors and aborts are passed to the host activity through TransferActivityListener.
 */
package com.sollaren.customappbuilder.ui.fragment

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Filter
import android.widget.ImageView
import android.widget.ListView

import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.ui.ids.ViewIds

import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.data.IDataAccess
import com.sollaren.customappbuilder.data.SortOrder
import com.sollaren.customappbuilder.location.LocationService
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.SyncStatusType
import com.sollaren.customappbuilder.models.TransferForm
import com.sollaren.customappbuilder.models.TransferListSortOptions
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.activity.BaseActionBarActivity
import com.sollaren.customappbuilder.ui.activity.TransferActivityListener
import com.sollaren.customappbuilder.ui.adapter.CustomTransferListAdapter
import com.sollaren.customappbuilder.ui.dialog.DialogInfo
import com.sollaren.customappbuilder.utilities.NotificationMgr
import com.sollaren.customappbuilder.utilities.Utilities
import com.sollaren.federal.R

/**
 * Acts as the SearchView's query listener to filter the adapter, and as the alert dialog listener
 * so that dismissing the submission failure dialog reloads the list.
 */
class TransferListFragment : BaseFragment(), SearchView.OnQueryTextListener, AlertDialogFragment.Listener {
    private var listener: TransferActivityListener? = null
    private var adapter: CustomTransferListAdapter? = null
    private var dialogInfo: DialogInfo? = null
    private var searchView: SearchView? = null
    private var da: IDataAccess
    /**
     * Loaded once at construction, changed in place by the sort menu items, and written back
     * through da after each change.
     */
    private var transferListSortOptions: TransferListSortOptions
    /**
     * When true, the next updateTransfers call runs the engine version check and clears the flag.
     * A successful refresh sets it again, so the check repeats after each server refresh.
     */
    private var checkTransferEngineVersionSupported: Boolean

    /**
     * Runs at construction, before the fragment is attached, so DataAccess.getInstance() must
     * already be usable at that point.
     */
    init {
        da = DataAccess.getInstance()
        transferListSortOptions = da.getTransferListSortOptions()
        checkTransferEngineVersionSupported = true
    }

    private fun clearSearchText() {
        if (searchView != null) {
            // Passing false clears the text without submitting a query. The change in text reaches
            // onQueryTextChange, which refilters the adapter with the empty string.
            searchView!!.setQuery("", false)
        }
    }

    /**
     * Puts the order arrow on the title of the active sort item and passes an empty string to the
     * other item, so only one title carries an arrow. For example, key "name" with Descending
     * order gives the form name item the down arrow and leaves the date item bare.
     */
    private fun configSortMenuItem(menu: Menu, menuItemId: Int) {
        val sortOrderIndicator: String

        if (transferListSortOptions.sortOrder === SortOrder.Ascending) {
            sortOrderIndicator = "\u2191"
        } else {
            sortOrderIndicator = "\u2193"
        }

        // Any other id leaves both titles as they are.
        when (menuItemId) {
            R.id.transferSortDateTimeMenuItem -> {
                menu.findItem(R.id.transferSortDateTimeMenuItem).setTitle(
                        requireContext().resources.getString(R.string.date_and_time, sortOrderIndicator))
                menu.findItem(R.id.transferSortFormNameMenuItem).setTitle(
                        requireContext().resources.getString(R.string.form_name, ""))
            }
            R.id.transferSortFormNameMenuItem -> {
                menu.findItem(R.id.transferSortFormNameMenuItem).setTitle(
                        requireContext().resources.getString(R.string.form_name, sortOrderIndicator))
                menu.findItem(R.id.transferSortDateTimeMenuItem).setTitle(
                        requireContext().resources.getString(R.string.date_and_time, ""))
            }
        }
    }

    private fun enableMainScreenNotification() {
        val mainApp: MainApp = MainApp.getInstance()
        val locationService: LocationService? = mainApp.getLocationService()

        if (locationService != null) {
            Log.debug("Mapping GPS tracking notification notification to main screen")
            locationService.enableMainScreenNotification()
        }

        // Cancels the notification with the fixed id 1008 whether or not a location service
        // exists.
        NotificationMgr.cancelNotification(requireContext(), 1008)
    }

    /**
     * Used for both the list layout and the empty-view layout, so pulling on either one starts the
     * same refresh.
     */
    private fun initSwipeLayout(swipeRefreshLayout: SwipeRefreshLayout) {
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshTransfers()
            }
        })
        swipeRefreshLayout.setColorScheme(
                R.color.android_blue,
                R.color.android_green,
                R.color.black_20,
                R.color.android_green)
    }

    /**
     * Both spinners are started because only one of the two layouts is on screen at a time: the
     * list, or its empty view.
     */
    private fun refreshTransfers() {
        val transferSwipeLayout: SwipeRefreshLayout = getView()!!.findViewById<SwipeRefreshLayout>(ViewIds.transferSwipeLayout)
        transferSwipeLayout.isRefreshing = true

        val transferEmptySwipeLayout: SwipeRefreshLayout = getView()!!.findViewById<SwipeRefreshLayout>(ViewIds.transferEmptySwipeLayout)
        transferEmptySwipeLayout.isRefreshing = true

        val transportManager: TransportManager = TransportManager.getInstance()
        // The CANCEL_REFRESH tag is what onPause passes to cancelRequest to drop this request.
        transportManager.getCabApiClient().getActiveTransfers(CANCEL_REFRESH, object : RequestListener {
            // Stops both spinners and shows the error text. Only an unauthorized, forbidden or
            // gone error stores the login error and notifies the host activity.
            override fun onRequestError(transportError: TransportError?) {
                val transferSwipeLayout: SwipeRefreshLayout = getView()!!.findViewById<SwipeRefreshLayout>(ViewIds.transferSwipeLayout)
                transferSwipeLayout.setRefreshing(false)

                val transferEmptySwipeLayout: SwipeRefreshLayout = getView()!!.findViewById<SwipeRefreshLayout>(ViewIds.transferEmptySwipeLayout)
                transferEmptySwipeLayout.setRefreshing(false)

                Utilities.showMessage(MainApp.getAppContext(), transportError.toString())

                if (transportError!!.isUnauthroizedOrForbiddenOrGone()) {
                    da.saveLoginError(transportError)

                    if (listener != null) {
                        listener!!.onTransportError()
                    }
                }
            }

            // Resets the engine-check flag before reloading, so the updateTransfers call here
            // checks the engine version again against the freshly fetched data.
            override fun onRequestSuccess(result: Any?) {
                checkTransferEngineVersionSupported = true
                updateTransfers()

                val transferSwipeLayout: SwipeRefreshLayout = getView()!!.findViewById<SwipeRefreshLayout>(ViewIds.transferSwipeLayout)
                transferSwipeLayout.setRefreshing(false)

                val transferEmptySwipeLayout: SwipeRefreshLayout = getView()!!.findViewById<SwipeRefreshLayout>(ViewIds.transferEmptySwipeLayout)
                transferEmptySwipeLayout.setRefreshing(false)
            }

            // Progress messages are ignored.
            override fun onRequestProgress(message: String) {
            }
        }, false)
    }

    private fun showSubmissionFailureDialog() {
        showAlertDialog(SUBMISSION_FAILURE_DIALOG_ID, R.string.transfer_submission_error, 0, 0)
    }

    /**
     * Reacts only to the submission failure dialog. updateTransfers is called without the failure
     * flag here, so the list finally loads after the user closes the dialog.
     */
    override fun dialogDismissed(dialogId: Int, transferFormId: Long, status: Long) {
        if (dialogId == SUBMISSION_FAILURE_DIALOG_ID) {
            updateTransfers()
            enableMainScreenNotification()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must implement TransferActivityListener; otherwise the cast throws
        // ClassCastException when the fragment attaches.
        listener = context as TransferActivityListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_transfer_list, menu)

        super.onCreateOptionsMenu(menu, inflater)

        // Keeps a reference to the search view so that clearSearchText can reset it on each list
        // update.
        searchView = MenuItemCompat.getActionView(menu.findItem(R.id.transferSearchMenuItem)) as SearchView

        searchView!!.setOnQueryTextListener(this)
        searchView!!.queryHint = requireContext().getString(R.string.search)

        val searchEditText: EditText = searchView!!.findViewById<View>(R.id.search_src_text) as EditText
        // Color.parseColor throws IllegalArgumentException if the stored accent color string
        // cannot be parsed.
        searchEditText.setTextColor(Color.parseColor(da.getAccentTextColor()))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_transfer_list, container, false)
    }

    /**
     * Each sort item sets its key and flips the current order, even when switching from the other
     * key. For example, with key "name" and Ascending order, tapping date and time gives
     * "last_submitted" with Descending order.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.transferHelpMenuItem -> {
                showInfoDialog(da, null, true)
                return true
            }
            R.id.transferRefreshMenuItem -> {
                refreshTransfers()
                return true
            }
            R.id.transferSortDateTimeMenuItem -> {
                transferListSortOptions.sortKey = "last_submitted"

                val sortOrder: SortOrder = transferListSortOptions.sortOrder

                if (sortOrder === SortOrder.Ascending) {
                    transferListSortOptions.sortOrder = SortOrder.Descending
                } else {
                    transferListSortOptions.sortOrder = SortOrder.Ascending
                }

                da.setTransferListSortOptions(transferListSortOptions)
                // Invalidating the menu makes onPrepareOptionsMenu run again, which redraws the
                // arrow in the new direction on the newly active item.
                requireActivity().invalidateOptionsMenu()

                updateTransfers()
                return true
            }
            R.id.transferSortFormNameMenuItem -> {
                transferListSortOptions.sortKey = "name"

                val sortOrder: SortOrder = transferListSortOptions.sortOrder

                if (sortOrder === SortOrder.Ascending) {
                    transferListSortOptions.sortOrder = SortOrder.Descending
                } else {
                    transferListSortOptions.sortOrder = SortOrder.Ascending
                }

                da.setTransferListSortOptions(transferListSortOptions)
                requireActivity().invalidateOptionsMenu()

                updateTransfers()
                return true
            }
            else -> return false
        }
    }

    /**
     * Stops both spinners and cancels the tagged refresh request when the fragment leaves the
     * foreground.
     */
    override fun onPause() {
        super.onPause()

        val transferSwipeLayout: SwipeRefreshLayout = getView()!!.findViewById<SwipeRefreshLayout>(ViewIds.transferSwipeLayout)
        transferSwipeLayout.setRefreshing(false)

        val transferEmptySwipeLayout: SwipeRefreshLayout = getView()!!.findViewById<SwipeRefreshLayout>(ViewIds.transferEmptySwipeLayout)
        transferEmptySwipeLayout.setRefreshing(false)

        val transportManager: TransportManager = TransportManager.getInstance()
        transportManager.cancelRequest(CANCEL_REFRESH)
    }

    /**
     * A sort key other than the two known values leaves the menu titles untouched.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val sortKey: String = transferListSortOptions.sortKey

        when (sortKey) {
            "last_submitted" -> configSortMenuItem(menu, R.id.transferSortDateTimeMenuItem)
            "name" -> configSortMenuItem(menu, R.id.transferSortFormNameMenuItem)
        }
    }

    /**
     * Returns false so that the SearchView still performs its default handling after the filter
     * has been applied.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (adapter != null) {
            val filter: Filter? = adapter!!.getFilter()
            filter?.filter(newText)
        }
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        if (adapter != null) {
            val filter: Filter? = adapter!!.getFilter()
            filter?.filter(query)
        }
        return false
    }

    /**
     * With the default arguments, the help dialog appears only if it has never been shown before.
     */
    override fun onResume() {
        super.onResume()

        if (isVisible()) {
            showInfoDialog(da)
        }
    }

    /**
     * Stores the index of the first visible row, not a pixel offset, along with the engine-check
     * flag.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The view may already be gone, e.g. while the fragment sits on the back stack
        val transferListView: ListView? = getView()?.findViewById<ListView>(ViewIds.transferListView)
        if (transferListView != null) {
            val listVerticalPos: Int = transferListView.firstVisiblePosition
            outState.putInt(LIST_VERTICAL_POS, listVerticalPos)
        }

        outState.putBoolean(CHECK_TRANSFER_ENGINE_VERSION_SUPPORTED, checkTransferEngineVersionSupported)
    }

    /**
     * Dismisses any open help dialog and drops the reference, so the dialog does not outlive the
     * visible fragment.
     */
    override fun onStop() {
        super.onStop()

        if (dialogInfo != null && dialogInfo!!.isShowing()) {
            dialogInfo!!.dismiss()
        }

        dialogInfo = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(LIST_VERTICAL_POS)) {
                val listVerticalPos: Int = savedInstanceState.getInt(LIST_VERTICAL_POS)

                // Posted to the list's message queue so that the saved row is selected after the
                // list is laid out and after updateTransfers, later in this method, has filled the
                // adapter.
                getView()!!.findViewById<ListView>(ViewIds.transferListView).post(object : Runnable {
                    override fun run() {
                        getView()!!.findViewById<ListView>(ViewIds.transferListView).setSelection(listVerticalPos)
                    }
                })
            }

            // getBoolean returns false if the key is absent.
            checkTransferEngineVersionSupported = savedInstanceState.getBoolean(CHECK_TRANSFER_ENGINE_VERSION_SUPPORTED)
        }

        val transferSwipeLayout: SwipeRefreshLayout = getView()!!.findViewById<SwipeRefreshLayout>(ViewIds.transferSwipeLayout)
        initSwipeLayout(transferSwipeLayout)

        val transferEmptySwipeLayout: SwipeRefreshLayout = getView()!!.findViewById<SwipeRefreshLayout>(ViewIds.transferEmptySwipeLayout)
        initSwipeLayout(transferEmptySwipeLayout)

        adapter = CustomTransferListAdapter(requireContext())
        getView()!!.findViewById<ListView>(ViewIds.transferListView).setAdapter(adapter)
        getView()!!.findViewById<ListView>(ViewIds.transferListView).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            public override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val item: Any?

                if (adapter != null) {
                    item = adapter!!.getItem(position)
                } else {
                    item = null
                }

                if (item != null && listener != null) {
                    val transferForm: TransferForm = item as TransferForm

                    if (transferForm.syncStatus === SyncStatusType.Removed) {
                        listener!!.onRemovedTransferSelected(transferForm.formHeaderId)
                    } else {
                        listener!!.onTransferSelected(transferForm.formHeaderId, transferForm.syncStatus)

                        if (transferForm.syncStatus !== SyncStatusType.Read) {
                            listener!!.onUnreadTransferSelected(transferForm.formHeaderId)
                        }
                    }
                }
            }
        })
        // The second swipe layout is shown in place of the list while the adapter is empty.
        getView()!!.findViewById<ListView>(ViewIds.transferListView).setEmptyView(getView()!!.findViewById<SwipeRefreshLayout>(ViewIds.transferEmptySwipeLayout))

        val transferListInfoButton: ImageView = getView()!!.findViewById<ImageView>(ViewIds.transferListInfoButton)
        transferListInfoButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showInfoDialog(da, null, true)
            }
        })

        // The presence of the "submission_failure" key decides the dialog, not its value. The key
        // is removed afterwards, so a recreated view with the same arguments loads the list
        // instead of showing the dialog again.
        val args: Bundle? = getArguments()
        updateTransfers(args?.containsKey("submission_failure") ?: false)

        if (getArguments() != null) {
            getArguments()!!.remove("submission_failure")
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Shows the help dialog when forced or when it has never been shown, and records it as shown.
     * The optional activity allows a host other than getActivity() to be passed in. The host must
     * be a BaseActionBarActivity, or the cast throws ClassCastException. Push-received broadcast
     * processing is disabled before the dialog opens.
     */
    fun showInfoDialog(da: IDataAccess, activity: Activity? = null, showInfoDialog: Boolean = false) {
        if (showInfoDialog || !da.getTransferListHelpShown()) {
            val infoActivity: BaseActionBarActivity = (activity ?: getActivity()) as BaseActionBarActivity
            infoActivity.getPushReceivedBroadcastReceiver().disablePushReceivedBroadcastProcessing()

            da.setTransferListHelpShown()

            // 3 selects the transfer list info content
            dialogInfo = DialogInfo(infoActivity, 3, null, null)
            dialogInfo!!.show()
        }
    }



    /**
     * Does nothing until onViewCreated has created the adapter. If the engine check fails, it
     * reports an error, asks the host to abort and returns before touching the list. Otherwise it
     * clears the search text and either shows the failure dialog or loads and sorts the forms; in
     * the failure case the list stays as it is until the dialog is dismissed.
     */
    fun updateTransfers(submissionFailure: Boolean = false) {
        if (adapter != null) {
            if (checkTransferEngineVersionSupported) {
                checkTransferEngineVersionSupported = false
                val transferFormDefinitionsCheck: Boolean = da.checkTransferFormDefinitionsEngineVersionSupported()

                if (!transferFormDefinitionsCheck) {
                    Log.error("Transfer list aborted due to transfer engine engine version not supported")
                    Utilities.showMessage(requireContext(), resources.getString(R.string.module_engine_error))

                    if (listener != null) {
                        listener!!.fragmentAbort()
                    }

                    return
                }
            }

            clearSearchText()

            if (submissionFailure) {
                showSubmissionFailureDialog()
            } else {
                val transferForms: List<TransferForm> = da.getTransferFormsList(false, transferListSortOptions)
                Log.debug("TransferListFragment.updateTransfers(): transferForms.size={}", transferForms.size)
                adapter!!.updateList(transferForms)
            }
        }
    }


    companion object {
        /**
         * The string does not match the class name; it is used as given.
         */
        const val TAG: String = "com.sollaren.customappbuilder.ui.fragment.TransfersListFragment"

        /**
         * Public tag shared by refreshTransfers and onPause to identify the refresh request.
         */
        const val CANCEL_REFRESH: String = "cancel_refresh"
        private const val SUBMISSION_FAILURE_DIALOG_ID: Int = 1
        private const val LIST_VERTICAL_POS: String = "list_vertical_pos"
        private const val CHECK_TRANSFER_ENGINE_VERSION_SUPPORTED: String = "check_transfer_engine_version_supported"

        /**
         * Arguments are attached only when submissionFailure is true, so a fragment created with
         * false has null arguments.
         */
        @JvmStatic
        fun newInstance(submissionFailure: Boolean): TransferListFragment {
            val fragment = TransferListFragment()

            if (submissionFailure) {
                val args: Bundle = Bundle()
                args.putBoolean("submission_failure", true)
                fragment.arguments = args
            }

            return fragment
        }
    }
}
