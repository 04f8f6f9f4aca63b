package com.sollaren.customappbuilder.ui.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import app.ui.ids.ViewIds
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.TransferUser
import com.sollaren.customappbuilder.models.TransferUsersResponse
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.ui.adapter.CustomTransferUserAdapter
import com.sollaren.customappbuilder.ui.view.TextViewRobotoMedium
import com.sollaren.customappbuilder.utilities.Utilities
import com.sollaren.federal.R
import org.slf4j.LoggerFactory

/**
 * Displays a Dialog with users for transferring a form.  A group or a list of groups
 * can be specified for the purpose of listing to all users within the specified groups.
 */
class TransferUsersDialogFragment : BaseDialogFragment(), AlertDialogFragment.Listener {

    /**
     * Specifies a Listener for when a user from the list is selected.
     */
    interface Listener {
        /**
         * Triggered when the request returns no users.
         */
        fun onNoTransferUsersAvailable()

        /**
         * Triggered when a user from the list is selected
         */
        fun onTransferUserSelected(transferUser: TransferUser)
    }

    private var listener: Listener? = null
    private var adapter: CustomTransferUserAdapter? = null
    /**
     * This is a position in the adapter's current, possibly filtered, list. -1 means nothing is
     * selected.
     */
    private var selectedItemIndex = -1

    /**
     * Handles the result of the transfer users request.
     */
    private val requestListener = object : RequestListener {
        override fun onRequestError(e: TransportError?) {
            Log.debug("onRequestError(): Got transfer users error")
            // A response can arrive after the dialog is gone, so nothing touches the view or
            // dismisses unless the fragment is still added.
            if (!isAdded) {
                Log.debug("onRequestError(): Dialog is closed - ignoring transfer users error")
                return
            }
            Utilities.showMessage(MainApp.getAppContext(), e.toString())
            // Unauthorized, forbidden or gone errors are also recorded as a login error. Every
            // error closes the dialog.
            if (e!!.isUnauthroizedOrForbiddenOrGone) {
                DataAccess.getInstance().saveLoginError(e)
            }
            dismiss()
        }

        override fun onRequestSuccess(response: Any) {
            Log.debug("onRequestSuccess(): Got transfer users response")
            if (!isAdded) {
                Log.debug("onRequestSuccess(): Dialog is closed - ignoring transfer users response")
                return
            }
            val transferUsersResponse = response as TransferUsersResponse
            // Check if we have any users
            val size = transferUsersResponse.size
            if (size > 0) {
                val transferUsers: TransferUsersResponse = transferUsersResponse

                // Sort the TransferUser list (only if there is more than one value)
                if (transferUsersResponse.size > 1) {
                    // This sorts the response list in place, by name. A single user needs no
                    // sorting.
                    transferUsers.sortBy { it.name }
                }

                // Obtain ListView reference
                val listView: ListView = requireView().findViewById(ViewIds.transferUsersListView)

                // Reset the empty view
                listView.emptyView = null

                // Update the UI
                val pleaseWaitLabel = requireView().findViewById<TextViewRobotoMedium>(ViewIds.transferUsersPleaseWait)

                // Hide the 'Please Wait...' text
                pleaseWaitLabel.visibility = View.GONE

                // Update the adapter, and obtain a reference to the filter
                adapter?.let {
                    it.updateList(transferUsers)

                    val contactSearch = requireView().findViewById<EditText>(ViewIds.transferUsersSearchField)

                    // If there is a filter currently active, make sure it is reapplied
                    if (contactSearch.text.isNotEmpty()) {
                        val filter = it.getFilter()
                        filter.filter(contactSearch.text)
                    }
                }
            } else {
                // Tell the user that there are no users to transfer to
                val fragment = AlertDialogFragment.newInstance(
                    0, R.string.no_transfer_users,
                    R.string.submit,
                    0,
                    0
                )
                // This fragment implements AlertDialogFragment.Listener and is set as the target,
                // so closing the "no users" alert comes back through dialogDismissed.
                fragment.setTargetFragment(this@TransferUsersDialogFragment, 0)
                if (isAdded) {
                    fragment.show(
                        parentFragmentManager, "com.sollaren.customappbuilder.ui.fragment.AlertDialogFragment")
                }
            }
        }

        override fun onRequestProgress(progress: String) {}
    }

    /**
     * Requests the transfer users by delegating to the TransportManager.
     */
    private fun requestTransferUsers() {
        Log.debug("requestTransferUsers(): Requesting transfer users")
        // Parse out the user and group ids
        val args = arguments!!
        val userIdsString = args.getString(USER_IDS)
        var userIds: List<Int>? = null
        // Ids arrive comma-joined from newInstance, so "3,7" becomes [3, 7]. An empty list was
        // stored as "", which turns into null here, not an empty list. A non-numeric entry throws
        // NumberFormatException.
        userIds = if (!userIdsString.isNullOrEmpty()) {
            userIdsString.split(",")
                .map { it.toInt() }.toList()
        } else {
            null
        }
        val groupIdsString = arguments!!.getString(GROUP_IDS)
        var groupIds: List<Long>? = null
        groupIds = if (!groupIdsString.isNullOrEmpty()) {
            groupIdsString.split(",")
                .map { it.toLong() }.toList()
        } else {
            null
        }

        // Request the users
        val transportManager = TransportManager.getInstance()
        transportManager.cabApiClient.getTransferUsers(
            userIds,
            groupIds,
            TAG,
            requestListener
        )
    }

    /**
     * which, v1 and v2 are ignored. Any dismissal of the "no users" alert reports that no users
     * are available and closes this dialog. With no listener, this dialog stays open.
     */
    override fun dialogDismissed(which: Int, v1: Long, v2: Long) {
        // Delegate to the target listener
        if (listener != null) {

            listener!!.onNoTransferUsersAvailable()

            // Dismiss the dialog
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // We need to be able to receive a specified listener.  The listener can be
        // specified via the targetFragment.
        if (targetFragment != null && targetFragment is Listener) {
            // The listener comes only from the target fragment. Without one, the confirm button
            // does nothing, and so does dismissing the "no users" alert.
            listener = targetFragment as Listener
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_fragment_transfer_users, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        Log.debug("onDestroyView(): Cancelling transfer users request")

        // We need to release any request that is active
        val transportManager = TransportManager.getInstance()
        // This cancels every request tagged with this class's TAG. That TAG is a constant, so
        // requests from any other instance are cancelled too.
        transportManager.cabApiClient.cancelAll(TAG)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val searchField = requireView().findViewById<EditText>(ViewIds.transferUsersSearchField)
        outState.putString(SEARCH_TEXT, searchField.text.toString())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restore the saved search text
        if (savedInstanceState != null && savedInstanceState.containsKey(SEARCH_TEXT)) {
            val searchField = requireView().findViewById<EditText>(ViewIds.transferUsersSearchField)
            // The saved text is restored before the TextWatcher is attached, so restoring it
            // neither filters nor clears the selection. Filtering waits for the users to arrive.
            searchField.setText(savedInstanceState.getString(SEARCH_TEXT))
        }

        // Add a listener to the search field
        requireView().findViewById<EditText>(ViewIds.transferUsersSearchField)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                    // Filter the list
                    adapter?.let {
                        val filter = it.getFilter()
                        filter?.filter(text.toString())
                    }

                    // Reset the selection
                    selectedItemIndex = -1
                    adapter?.setSelectedIndex(selectedItemIndex)
                }

                override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(editable: Editable) {}
            })

        // Wire up the buttons
        val cancelButton = requireView().findViewById<Button>(ViewIds.transferUsersClose)
        cancelButton.setOnClickListener {
            // Dismiss the dialog
            dismiss()
        }

        // Wire up the buttons
        val viewButton = requireView().findViewById<Button>(ViewIds.transferUsersConfirm)
        viewButton.setOnClickListener {
            // Delegate to the target listener
            if (listener != null) {
                // Ensure that the selected user is valid
                val transferUser = adapter?.getItem(selectedItemIndex)
                // A null item (no adapter, or no user at the index) shows an error and keeps the
                // dialog open.
                if (transferUser != null) {
                    // Delegate
                    listener!!.onTransferUserSelected(transferUser as TransferUser)

                    // Dismiss the dialog
                    dismiss()
                } else {
                    Utilities.showMessage(MainApp.getAppContext(),
                        getString(R.string.transfer_users_select_error)
                    )
                }
            }
        }

        // Create and attach the list adapter instance
        adapter = CustomTransferUserAdapter(requireContext())
        val listView = requireView().findViewById<ListView>(ViewIds.transferUsersListView)
        listView.setAdapter(adapter)
        // The 'Please Wait...' label acts as the empty view until users arrive, and the success
        // handler then clears it. The adapter and list are set up before the request is made,
        // because the response handler uses them.
        listView.emptyView = requireView().findViewById<TextViewRobotoMedium>(ViewIds.transferUsersPleaseWait)

        // Wire up the ListView
        requireView().findViewById<ListView>(ViewIds.transferUsersListView)
            .onItemClickListener = AdapterView.OnItemClickListener { parent, v, position, id ->
            // Select the item
            selectedItemIndex = position
            adapter?.setSelectedIndex(selectedItemIndex)
        }

        // Request the users
        requestTransferUsers()
    }

    companion object {
        const val TAG = "com.sollaren.customappbuilder.ui.fragment.TransferUsersDialogFragment"
        private val Log = LoggerFactory.getLogger(TransferUsersDialogFragment::class.java)

        private const val GROUP_IDS = "group_ids"
        private const val USER_IDS = "user_ids"

        // Restore State
        private const val SEARCH_TEXT = "search_text"

        /**
         * Creates a TransferUsersDialogFragment with the given user and group ids.
         *
         * @param userIds List of user ids to transfer to.
         * @param groupIds List of group ids to transfer to.
         */
        @JvmStatic
        fun newInstance(
            userIds: List<Int>,
            groupIds: List<Long>
        ): TransferUsersDialogFragment {
            val fragment = TransferUsersDialogFragment()
            val args = Bundle()
            // Ids are stored comma-joined, and requestTransferUsers splits them again. An empty
            // list is stored as "".
            args.putString(USER_IDS, userIds.joinToString(","))
            args.putString(GROUP_IDS, groupIds.joinToString(","))
            fragment.arguments = args
            return fragment
        }
    }
}
