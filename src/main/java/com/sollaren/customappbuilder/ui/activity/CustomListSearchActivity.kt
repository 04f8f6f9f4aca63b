/*
 * Shows a searchable list of one custom list's rows and reports the user's pick to the screen that
 * opened it. showCustomListSearchScreen checks that the list exists, that its engine version is
 * supported and that network data is available. It then starts the activity with the list's id,
 * column, version, distinct flag and filters as extras, and registers the caller's receiver for
 * CUSTOM_LIST_BROADCAST. onCreate hands those extras to CustomCustomListSearchAdapter, and each
 * text change or scanned value goes to the adapter's filter. Picking a row, or going back, sends
 * one local broadcast that the receiver reads with getSelectedRow or isSearchClosed.
 */
package com.sollaren.customappbuilder.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollaren.customappbuilder.analytics.Analytics
import com.sollaren.customappbuilder.data.DataAccess
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.models.CustomListDataRow
import com.sollaren.customappbuilder.ui.adapter.CustomCustomListSearchAdapter
import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold
import com.sollaren.customappbuilder.utilities.BuildConfigUtils
import com.sollaren.customappbuilder.utilities.NetworkMonitor
import com.sollaren.customappbuilder.utilities.Utilities
import com.sollaren.federal.R

/**
 * Activity that displays the Custom List search screen.
 */
class CustomListSearchActivity : BaseActionBarActivity(), CustomCustomListSearchAdapter.ClickListener, TextWatcher {

    /**
     * The same manager is given to both the RecyclerView and the adapter.
     */
    private lateinit var viewManager: LinearLayoutManager
    /**
     * Set only when the ID, COLUMN_INDEX and VERSION extras are all present. onPause,
     * onBackPressed and filter cast it to CustomCustomListSearchAdapter and rely on onCreate
     * having set it.
     */
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.debug("onCreate(): Enter")

        setContentView(R.layout.activity_custom_list_search)

        Utilities.setTheme(this)

        if (intent.hasExtra(TITLE)) {
            Utilities.setTitle(this, intent.getStringExtra(TITLE))
        }

        if (intent.hasExtra(CAPTION)) {
            val labelView = findViewById<TextViewRobotoBold>(R.id.activityCustomListSearchCaption)
            labelView.text = intent.getStringExtra(CAPTION)
        }

        viewManager = LinearLayoutManager(this)

        // Fixed size lets the RecyclerView skip re-measuring itself when its contents change. The
        // custom divider drawable is applied only if the resource resolves to a drawable.
        recyclerView = findViewById<RecyclerView>(R.id.activityCustomListSearchList).apply {

            setHasFixedSize(true)

            layoutManager = viewManager

            val divider = DividerItemDecoration(this@CustomListSearchActivity,
                    DividerItemDecoration.VERTICAL)

            val dividerDrawable = ContextCompat.getDrawable(this@CustomListSearchActivity, R.drawable.list_row_divider)
            if (dividerDrawable != null) {
                divider.setDrawable(dividerDrawable)
            }

            addItemDecoration(divider)
        }

        // All three extras are needed to build the adapter. Without them, no adapter, search
        // listener or scan button listener is set up.
        if (intent.hasExtra(ID) && intent.hasExtra(COLUMN_INDEX) && intent.hasExtra(VERSION)) {
            // The -1 and 0 defaults are fallbacks only, since hasExtra above has already confirmed
            // these keys are present.
            val id = intent.getLongExtra(ID, -1)
            val columnIndex = intent.getIntExtra(COLUMN_INDEX, 0)
            val version = intent.getStringExtra(VERSION) ?: ""
            val distinct = intent.getBooleanExtra(DISTINCT, false)
            // FILTERS has no hasExtra check. The cast expects the Int-keyed HashMap put by
            // showCustomListSearchScreen.
            val filters = intent.getSerializableExtra(FILTERS) as HashMap<Int, String>

            // Both views are inflated with the RecyclerView as parent for layout parameters but
            // are not attached; they are handed to the adapter instead.
            val emptyListView = getEmptyListView(this, recyclerView)
            val loadingProgressView = getLoadingProgressView(this, recyclerView)

            val customListAdapter = CustomCustomListSearchAdapter(this, id, columnIndex, version, distinct,
                    filters, viewManager, this, emptyListView, loadingProgressView)

            viewAdapter = customListAdapter

            recyclerView.adapter = viewAdapter
            // The adapter supplies its own scroll listener, so scroll events reach it through the
            // RecyclerView.
            recyclerView.addOnScrollListener(customListAdapter.onScrollListener)

            findViewById<EditText>(R.id.activityCustomListSearchField)
                    .addTextChangedListener(this)


            // Opens ScannerActivity for a single scan; the result comes back in onActivityResult
            // under SCAN_RESULT_CODE.
            findViewById<ImageView>(R.id.activityCustomListScanButton)
                    .setOnClickListener {
                            val intent = Intent(this, ScannerActivity::class.java)
                            intent.putExtra("default_single_generic_scan", true)
                            this.startActivityForResult(intent, SCAN_RESULT_CODE)
                    }

            // The first filter runs with an empty search string, so the list loads before the user
            // types.
            filter()
        }
    }

    /**
     * The adapter is cancelled on every pause, including the pause that follows finish after a row
     * is picked.
     */
    override fun onPause() {
        super.onPause()

        (viewAdapter as CustomCustomListSearchAdapter).cancel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.debug("onActivityResult - requestCode: {} resultCode: {}", requestCode, resultCode)

        // Only a successful result for this activity's own scan request is used. If several scans
        // arrive, only the first fills the search field.
        if (resultCode == Activity.RESULT_OK
                && requestCode == SCAN_RESULT_CODE
                && data != null) {

            val scans = data.getStringArrayListExtra("scan_data")

            if (scans != null) {

                // Raw scan values are logged only on internal builds.
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("onActivityResult - scans: " + scans)
                } else {
                    Log.debug("onActivityResult - scan")
                }

                if (scans.size > 0) {
                    injectScannedValue(scans[0])
                }
            }
        }
    }

    private fun injectScannedValue(scan: String) {
        val searchView = findViewById<EditText>(R.id.activityCustomListSearchField)

        // Disable circular recursion
        searchView.removeTextChangedListener(this)
        // The cursor moves to the end of the text; for a scan "ABC" the selection ends up at 3.
        searchView.setText(scan)
        searchView.setSelection(searchView.text.length)
        // Here force is true, while typed text always reaches the adapter with force false.
        filter(scan, force = true)

        // The watcher is re-attached after the forced filter, so later typing filters again.
        searchView.addTextChangedListener(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Tells the receiver the search was closed without a row. The adapter is cancelled after
        // the broadcast.
        sendBroadcast(searchClosed = true)

        (viewAdapter as CustomCustomListSearchAdapter).cancel()
    }

    /**
     * Respond to the toolbar's back button being pressed by closing this activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The picked row is broadcast as JSON before the screen finishes.
     */
    override fun onClick(selectedRow: CustomListDataRow) {
        sendBroadcast(selectedRow)
        finish()
    }

    /**
     * The defaults give an unforced filter with an empty search, which is the startup call in
     * onCreate.
     */
    private fun filter(search: String = "", force: Boolean = false) {
        (viewAdapter as CustomCustomListSearchAdapter).filter(search, force)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Do nothing.
    }

    /**
     * Each change filters with the whole current text; typing "a" then "b" calls filter("a") and
     * then filter("ab").
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        filter(s.toString())
    }

    override fun afterTextChanged(s: Editable) {
        // Do nothing.
    }

    /**
     * Exactly one extra is set: SEARCH_CLOSED when closing, otherwise SELECTED_ROW holding the row
     * as Gson JSON, which getSelectedRow parses back.
     */
    private fun sendBroadcast(selectedRow: CustomListDataRow? = null, searchClosed: Boolean = false) {

        val intent = Intent(CUSTOM_LIST_BROADCAST)

        if (searchClosed) {
            intent.putExtra(SEARCH_CLOSED, true)
        } else {
            intent.putExtra(SELECTED_ROW, BaseModel.getGson().toJson(selectedRow))
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun getEmptyListView(context: Context, recyclerView: ViewGroup): TextView {
        val layoutInflater = LayoutInflater.from(context)
        return layoutInflater.inflate(R.layout.custom_list_empty_message,
                recyclerView, false) as TextView
    }

    private fun getLoadingProgressView(context: Context, recyclerView: ViewGroup): View {
        val layoutInflater = LayoutInflater.from(context)
        return layoutInflater.inflate(R.layout.custom_list_loading_progress_indicator,
                recyclerView, false)
    }

    companion object {

        const val TITLE = "title"
        const val CAPTION = "caption"
        const val ID = "id"
        const val VERSION = "version"
        const val COLUMN_INDEX = "column_index"
        const val DISTINCT = "distinct"
        const val FILTERS = "filters"

        /**
         * This action, together with SEARCH_CLOSED and SELECTED_ROW, is the contract with the
         * receiver registered in showCustomListSearchScreen.
         */
        const val CUSTOM_LIST_BROADCAST =
                "com.sollaren.customappbuilder.CUSTOM_LIST_BROADCAST"

        const val SEARCH_CLOSED = "search_closed"
        const val SELECTED_ROW = "selected_row"

        /**
         * The request code for the scanner launch, matched in onActivityResult.
         */
        const val SCAN_RESULT_CODE = 1

        /**
         * Parses the JSON written by sendBroadcast. Call it only when isSearchClosed is false,
         * because a closed broadcast carries no row.
         */
        @JvmStatic
        fun getSelectedRow(intent: Intent): CustomListDataRow {
            val customListDataRowJson = intent.getStringExtra(SELECTED_ROW)

            return BaseModel.getGson().fromJson(customListDataRowJson, CustomListDataRow::class.java)
        }

        /**
         * Checks only that the key is present; sendBroadcast always stores true for it.
         */
        @JvmStatic
        fun isSearchClosed(intent: Intent): Boolean {
            return intent.hasExtra(SEARCH_CLOSED)
        }

        /**
         * Each failed check shows a message and returns without starting the screen or registering
         * the receiver. Only a missing list is also reported to Analytics.
         */
        @JvmStatic
        fun showCustomListSearchScreen(context: Context, title: String, caption: String, id: Long, columnIndex: Int,
                distinct: Boolean, filters: HashMap<Int, String>, broadcastReceiver: BroadcastReceiver) {

            val customList = DataAccess.getInstance().getCustomList(id)

            if (customList == null) {
                Utilities.showMessage(context, context.getString(R.string.custom_list_not_found))
                BaseActionBarActivity.Log.error("showCustomListSearchScreen(): Could not find custom list, ID={}", id)
                Analytics.customListError(true)
                return
            }

            if (!customList.isEngineVersionSupported) {
                Utilities.showMessage(context, context.getString(R.string.custom_list_engine_error))
                BaseActionBarActivity.Log.error("showCustomListSearchScreen(): Custom list engine version not supported, ID={}, {}",
                        id, customList.engineVersionsStr)
                return
            }

            val networkMonitor = NetworkMonitor.getInstance()

            if (!networkMonitor.isNetworkDataAvailable) {
                Utilities.showMessage(context, context.getString(R.string.custom_list_no_network))
                return
            }

            val intent = Intent(context, CustomListSearchActivity::class.java)

            intent.putExtra(TITLE, title)
            intent.putExtra(CAPTION, caption)
            intent.putExtra(ID, id)
            intent.putExtra(COLUMN_INDEX, columnIndex)
            // The version comes from the stored custom list, not from the caller's arguments.
            intent.putExtra(VERSION, customList.version)
            intent.putExtra(DISTINCT, distinct)
            intent.putExtra(FILTERS, filters)

            context.startActivity(intent)

            val filter = IntentFilter(CUSTOM_LIST_BROADCAST)

            // The receiver is registered after the activity is started, and this function never
            // unregisters it.
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter)
        }
    }
}
