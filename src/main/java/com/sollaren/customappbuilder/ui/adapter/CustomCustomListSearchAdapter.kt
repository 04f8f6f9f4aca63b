/*
 * Runs a server-side search over one column of a custom list and shows the matching rows in a
 * RecyclerView, fetching further pages as the user scrolls down. filter() either starts a search
 * at once or keeps the typed value and schedules a debounce on the handler; requestDataFromApi()
 * updates one reused request and sends it through TransportManager. requestListener appends the
 * returned rows, advances pageIndex and replays any value saved during the request. listState
 * decides whether the adapter shows one placeholder row (emptyView or loadingProgressView) or the
 * data rows. The scroll listener asks for the next page near the end of the list.
 */
package com.sollaren.customappbuilder.ui.adapter

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.main.MainApp
import com.sollaren.customappbuilder.models.CustomListData
import com.sollaren.customappbuilder.models.CustomListDataRow
import com.sollaren.customappbuilder.models.CustomListRequest
import com.sollaren.customappbuilder.transport.RequestListener
import com.sollaren.customappbuilder.transport.TransportError
import com.sollaren.customappbuilder.transport.TransportManager
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.NetworkMonitor
import com.sollaren.customappbuilder.utilities.Utilities
import com.sollaren.federal.R

import org.slf4j.LoggerFactory

/**
 * id selects the custom list both locally and on the server. distinct decides which request slot
 * receives searchColumnIndex. emptyView and loadingProgressView are supplied views reused as the
 * single placeholder row.
 */
class CustomCustomListSearchAdapter(private val context: Context, private val id: Long, private val searchColumnIndex: Int, private val version: String, private val distinct: Boolean, private val filters: HashMap<Int, String>, private val layoutManager: LinearLayoutManager, private val listener: ClickListener, private val emptyView: TextView, private val loadingProgressView: View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class SimpleViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * EMPTY and LOADING each yield exactly one row; only NORMAL renders data.
     */
    enum class ListState {
        EMPTY, LOADING, NORMAL
    }

    companion object {
        private val Log = LoggerFactory.getLogger(CustomCustomListSearchAdapter::class.java)

        private const val CUSTOM_LIST_REQUEST = "custom_list_request"

        private const val FILTER_DELAY_MS = 2000L // 2 second inactivity before running filter

        private const val FIRST_PAGE_INDEX = 0
        /**
         * A page is requested once the last visible row is within this many rows of the end.
         */
        private const val LIST_SCROLL_LOAD_THRESHOLD = 5
        private const val PAGE_SIZE = 20

        private const val VIEW_TYPE_EMPTY = 100
        private const val VIEW_TYPE_LOADING = 101
        private const val VIEW_TYPE_DATA = 102
    }

    /**
     * START means no debounce is pending and the next typed value will start one; IN_PROGRESS
     * means a delayed run is scheduled; IDLE means the delay has finished, so typed values run at
     * once unless a request is in flight.
     */
    enum class FilterDelayState {
        IDLE, START, IN_PROGRESS
    }

    interface ClickListener {
        fun onClick(row: CustomListDataRow)
    }

    private val idLabel: String = context.getString(R.string.id_label)

    private val customList = DataAccess.getInstance().getCustomList(id)

    private val handler: Handler = Handler()
    /**
     * Built on the first requestDataFromApi() call and then reused, with pageIndex and search
     * value overwritten before each send. For example, distinct=true with column 3 gives
     * (pageIndex, 20, null, 3, filter), and distinct=false gives (pageIndex, 20, 3, null, filter);
     * the filter is null when filters is empty.
     */
    private val customListRequest: CustomListRequest by lazy {
        CustomListRequest(pageIndex, PAGE_SIZE,
                if (distinct) null else searchColumnIndex,
                if (distinct) searchColumnIndex else null,
                if (filters.size > 0) CustomListRequest.createFilter(filters) else null)
    }

    private val requestListener = object : RequestListener {
        // After showing a message chosen by error type, it clears the in-flight flag and returns
        // the delay state to START so the next typed value is debounced again. Rows already loaded
        // stay visible. savedSearchValue is left as is, so a pending delay can still replay it.
        override fun onRequestError(error: TransportError?) {
            error?.let {
                if (error.isCustomListDefinitionNotExistError) {
                    Utilities.showMessage(context, context.getString(R.string.custom_list_not_found))
                    Analytics.customListError(true)
                } else if (error.isCustomListFilterNotTextError) {
                    Utilities.showMessage(context, context.getString(R.string.custom_list_filter_error))
                } else if (error.isCustomListInvalidPageIndexError) {
                    Utilities.showMessage(context, context.getString(R.string.fatal_error, error.code))
                } else if (error.isCustomListInvalidPageSizeError) {
                    Utilities.showMessage(context, context.getString(R.string.fatal_error, error.code))
                } else if (error.isCustomListRequestBodyNotExistError) {
                    Utilities.showMessage(context, context.getString(R.string.fatal_error, error.code))
                } else if (error.isCustomListInvalidFilterCondition) {
                    Utilities.showMessage(context, context.getString(R.string.fatal_error, error.code))
                } else if (error.isUnauthroizedOrForbiddenOrGone) {
                    Utilities.showMessage(context, error.toString())
                    DataAccess.getInstance().saveLoginError(error)
                } else {
                    Utilities.showMessage(MainApp.getAppContext(), error.toString())
                }
            }
            apiRequestInProgress = false
            filterDelayState = FilterDelayState.START
            setListState(if (data.isEmpty()) ListState.EMPTY else ListState.NORMAL)
        }

        override fun onRequestProgress(message: String) {
        }

        override fun onRequestSuccess(responseInfo: Any) {
            // Uses the same monitor as the @Synchronized filter(), so filter() can be re-entered
            // from here for a saved value.
            synchronized(this@CustomCustomListSearchAdapter) {
                val listData = responseInfo as CustomListData
                Log.debug("onRequestSuccess(): Received rows={}", listData.data.size)

                // On a version mismatch the page is dropped and the saved search is discarded
                // rather than replayed.
                if (listData.version != version) {
                    Utilities.showMessage(context, context.getString(R.string.custom_list_version_error))
                    Log.error("onRequestSuccess(): Definition version {} != data version {}", version, listData.version)
                    apiRequestInProgress = false
                    savedSearchValue = null // For this scenario, no filtering.
                    filterDelayState = FilterDelayState.START
                } else {
                    // Rows whose search column is null are dropped, but pageIndex still advances
                    // for the page. An empty page leaves allowPageLoading unchanged, so after a
                    // scroll-triggered request it stays false and paging stops.
                    if (!listData.data.isEmpty()) {
                        data.addAll(
                                listData.data.filter { // Get rid of any null column rows.
                                    it.getValueByIndex(searchColumnIndex) != null
                                }
                        )
                        ++pageIndex
                        allowPageLoading = true
                        notifyDataSetChanged()
                    } else {
                        Log.debug("onRequestSuccess(): No more page requests allowed")
                    }
                    Log.debug("onRequestSuccess(): Total rows={}", data.size)

                    apiRequestInProgress = false

                    // A value typed while this request was running goes back through filter().
                    // Depending on the delay state, filter() either starts a new request (setting
                    // apiRequestInProgress) or saves the value again.
                    savedSearchValue?.let {
                        Log.debug("onRequestSuccess(): Saved search value={}", if (BuildConfigUtils.isCabInternal()) it else "***")
                        savedSearchValue = null
                        filter(it)
                    }

                    filterDelayState = FilterDelayState.START
                }
                // Keeps the loading state that a replayed search has just set instead of
                // overwriting it.
                if (apiRequestInProgress) {
                    // A deferred search has started a new request and already shows loading.
                } else if (data.size == 0) {
                    emptyView.text = context.getString(R.string.custom_list_no_results_found)
                    setListState(ListState.EMPTY)
                } else {
                    setListState(ListState.NORMAL)
                }
            }
        }
    }

    private var allowPageLoading = true
    private var apiRequestInProgress = false
    private var data = mutableListOf<CustomListDataRow>()
    private var filterDelayState = FilterDelayState.START
    private var forceFilter = true // First filter call runs without delay
    private var lastSearchValue = ""
    private var listState = ListState.EMPTY
    private var pageIndex = FIRST_PAGE_INDEX
    private var pastVisibleItems = 0
    private var savedSearchValue: String? = null // Saved search value for deferred search
    private var scannerUsed = false
    private var totalItemCount = 0
    private var visibleItemCount = 0

    /**
     * Shows the no-network message and returns false so callers skip the request.
     */
    private fun checkNetworkAvailable(): Boolean {
        val networkMonitor = NetworkMonitor.getInstance()
        if (!networkMonitor.isNetworkDataAvailable) {
            Utilities.showMessage(context, context.getString(R.string.custom_list_no_network))
            return false
        }
        return true
    }

    /**
     * Resets paging to the first page and shows the empty view with the prompt text;
     * onRequestSuccess swaps in the no-results text if a search comes back empty.
     */
    private fun clearListData() {
        data.clear()
        pageIndex = FIRST_PAGE_INDEX
        allowPageLoading = true
        emptyView.text = context.getString(R.string.enter_search_text)
        setListState(ListState.EMPTY)
    }

    /**
     * The defaults let page loads repeat the current search without hiding the rows already shown.
     */
    private fun requestDataFromApi(searchValue: String = lastSearchValue, showLoading: Boolean = true) {
        Log.debug("requestDataFromApi(): searchValue={}, searchColumnIndex={}, pageIndex={}, pageSize={}", if (BuildConfigUtils.isCabInternal()) searchValue else "***", searchColumnIndex, pageIndex, PAGE_SIZE)

        if (showLoading) {
            setListState(ListState.LOADING)
        }

        customListRequest.let {
            it.pageIndex = pageIndex
            it.setSearchValue(searchColumnIndex, searchValue)
        }

        // Set before sending; while true, scroll paging is blocked and filter() saves typed values
        // instead of running them.
        apiRequestInProgress = true

        TransportManager.getInstance().cabApiClient.getCustomListData(CUSTOM_LIST_REQUEST, id, distinct, customListRequest, requestListener)
    }

    /**
     * When the delay ends the state becomes IDLE and any saved value is passed to filter(). If a
     * request is still running, filter() saves the value again and onRequestSuccess picks it up.
     */
    private fun startFilterDelay() {
        Log.debug("startFilterDelay: Starting delay, savedSearchValue={}", if (BuildConfigUtils.isCabInternal()) savedSearchValue else "***")
        filterDelayState = FilterDelayState.IN_PROGRESS
        handler.postDelayed({
            Log.debug("startFilterDelay: Delay complete, savedSearchValue={}", if (BuildConfigUtils.isCabInternal()) savedSearchValue else "***")
            filterDelayState = FilterDelayState.IDLE
            savedSearchValue?.let { searchValue ->
                savedSearchValue = null
                filter(searchValue)
            }
        }, FILTER_DELAY_MS)
    }

    /**
     * Removes every pending handler post, covering both the debounce and queued page loads, and
     * cancels the transport request. Loaded rows are left in place.
     */
    fun cancel() {
        Log.debug("cancel(): Enter")
        handler.removeCallbacksAndMessages(null)
        TransportManager.getInstance().cancelRequest(CUSTOM_LIST_REQUEST)
        filterDelayState = FilterDelayState.START
        apiRequestInProgress = false
        savedSearchValue = null // No search required.
    }

    /**
     * Example: the first call runs at once because forceFilter is true. Typing "ab" with the state
     * at START saves it and starts the 2 s delay. Typing "abc" during the delay only replaces the
     * saved value, and "abc" runs when the delay ends. Scanner input always skips the debounce.
     */
    @Synchronized
    fun filter(searchValue: String = "", scannerUsed: Boolean = false) {
        Log.debug("filter(): searchValue={}, scannerUsed={}, forceFilter={}, filterDelayState={}, apiRequestInProgress={}", if (BuildConfigUtils.isCabInternal()) searchValue else "***", scannerUsed, forceFilter, filterDelayState.name, apiRequestInProgress)

        this.scannerUsed = scannerUsed

        if (!scannerUsed && !forceFilter && (filterDelayState == FilterDelayState.START || filterDelayState == FilterDelayState.IN_PROGRESS || apiRequestInProgress)) {
            Log.debug("filter(): Saving search value")
            savedSearchValue = searchValue // Save until later.
            if (filterDelayState == FilterDelayState.START) {
                startFilterDelay() // Schedule next filter, filter will pick up savedSearchValue
            }
        } else {
            Log.debug("filter(): Running filter")
            if (checkNetworkAvailable()) {
                // Cancels any request under the same tag before the list is cleared and a new
                // first page is requested.
                TransportManager.getInstance().cancelRequest(CUSTOM_LIST_REQUEST)
                clearListData()
                notifyDataSetChanged()
                requestDataFromApi(searchValue)
                // Scroll-triggered page loads reuse this value through requestDataFromApi's
                // default.
                lastSearchValue = searchValue
                forceFilter = false
            } else {
                Log.debug("filter(): Network not available")
            }
        }
    }

    /**
     * EMPTY and LOADING show a single placeholder row, whatever data holds.
     */
    override fun getItemCount(): Int = when (listState) {
        ListState.EMPTY, ListState.LOADING -> 1
        else /* ListState.NORMAL */ -> data.size
    }

    override fun getItemViewType(position: Int): Int = when (listState) {
        ListState.EMPTY -> VIEW_TYPE_EMPTY
        ListState.LOADING -> VIEW_TYPE_LOADING
        else /* ListState.NORMAL */ -> VIEW_TYPE_DATA
    }

    val onScrollListener = OnScrollListener()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only data rows are ItemHolders, so placeholder rows are skipped here.
        val itemHolder = holder as? ItemHolder // Other view types not created from layout so skip these
        itemHolder?.let {
            val row = data[position]
            row.getValueByIndex(searchColumnIndex)?.let { searchValue ->
                itemHolder.searchText.text = searchValue.value
                val uniqueColumnIndex = customList.definition.uniqueColumnIndex
                // The ID line is filled only when the search column is not the unique column and
                // the search is not distinct. If the unique value is missing, the label is shown
                // without a value.
                if (searchValue.columnIndex != uniqueColumnIndex && !distinct) { // Do not show ID if search field is actually ID or distinct search
                    row.getValueByIndex(uniqueColumnIndex)?.let { id ->
                        itemHolder.searchId.text = idLabel + " " + id.value
                        itemHolder.searchId.visibility = View.VISIBLE
                    } ?: run {
                        itemHolder.searchId.text = idLabel
                    }
                }
            } ?: run {
                itemHolder.searchText.text = ""
            }
            // The click handler reads the row back from this tag.
            itemHolder.view.tag = row
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Placeholder rows wrap the view instances passed to the constructor instead of
            // inflating new ones.
            VIEW_TYPE_EMPTY -> SimpleViewHolder(emptyView)
            VIEW_TYPE_LOADING -> SimpleViewHolder(loadingProgressView)
            else ->
                ItemHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_row_custom_list_search, parent, false) as LinearLayout)
        }
    }

    /**
     * A full refresh is needed because a state change alters both the item count and the view
     * types.
     */
    fun setListState(listState: ListState) {
        this.listState = listState
        this.notifyDataSetChanged()
    }

    inner class ItemHolder(val view: LinearLayout) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val searchText: TextView = view.findViewById(R.id.listRowCustomListSearchText)
        val searchId: TextView = view.findViewById(R.id.listRowCustomListSearchId)

        init {
            view.setOnClickListener(this)
        }

        /**
         * Reports the pages loaded so far, whether a typed (non-scanner, non-empty) search was
         * used and its length, then calls cancel() to stop pending delays and requests.
         */
        override fun onClick(view: View) {
            val row = view.tag as CustomListDataRow
            listener.onClick(row)

            val filteredUsed = !scannerUsed && !lastSearchValue.isNullOrEmpty()
            val filterLength = if (filteredUsed) lastSearchValue.length else 0

            Analytics.customListSelection(pageIndex, scannerUsed, filteredUsed, filterLength)
            cancel()
        }
    }

    inner class OnScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Example: with 20 items, 8 visible and the first visible at 7, 8 + 7 = 15 ≥ 20 − 5,
            // so the next page is requested. The request is posted to the handler, where cancel()
            // can remove it. Paging stays off until a non-empty page re-enables it.
            if (allowPageLoading && !apiRequestInProgress && dy > 0) { // Only do this when scrolling down and not currently pulling data.
                visibleItemCount = layoutManager.childCount
                totalItemCount = layoutManager.itemCount
                pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                if (visibleItemCount + pastVisibleItems >= totalItemCount - LIST_SCROLL_LOAD_THRESHOLD) {
                    Log.debug("onScrolled(): Scrolling threshold reached - loading next page")

                    if (checkNetworkAvailable()) {
                        handler.post { requestDataFromApi(showLoading = false) }
                        allowPageLoading = false
                    } else {
                        Log.debug("onScrolled(): Network not available")
                    }
                }
            }
        }
    }
}
