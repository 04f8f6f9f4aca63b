/*
 * Shows the locally stored messages in a list with three folders (inbox, unread, sent), search
 * filtering, check-box multi-delete and pull-to-refresh from the server. The hosting activity must
 * implement MessagingActivityInterface, because onAttach casts it; it then receives title updates,
 * message selection, compose requests and transport errors. Messages come from the DataAccess
 * singleton into one list that is shared with CustomMessagesListAdapter, and updateMessages
 * refills that same list in place after every refresh, open or delete. The selected folder and the
 * checked ids are written to the saved state and read back in onCreateView. onAttach must run
 * before onCreate, because onCreate reads resources from the stored context and calls the
 * listener.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.SortOrder;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.transport.RequestListener;
import com.sollaren.customappbuilder.transport.TransportError;
import com.sollaren.customappbuilder.transport.TransportManager;
import com.sollaren.customappbuilder.ui.activity.MessagingActivityInterface;
import com.sollaren.customappbuilder.ui.adapter.CustomMessagesListAdapter;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.List;

public class MessagingListFragment extends BaseFragment implements MessagingCheckBoxListener,SearchView.OnQueryTextListener {

    public static final String MESSAGING_LIST_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.MessagingListFragment";
    /**
     * Tag attached to the refresh request so that onPause can cancel that same request through
     * TransportManager.cancelRequest.
     */
    public static final String CANCEL_REFRESH = "cancel_refresh";
    /**
     * The switches below use the literals 0, 1 and 2 rather than these constants, so a change to a
     * value here does not reach them.
     */
    public static final int MESSAGING_LIST_INBOX = 0;
    public static final int MESSAGING_LIST_UNREAD = 1;
    public static final int MESSAGING_LIST_SENT = 2;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView.
     */
    private static String CURRENT_FOLDER = "current_folder";
    private static String CHECKED_IDS = "checked_ids";
    private MessagingActivityInterface listener;
    private IDataAccess da;
    private CustomMessagesListAdapter adapter;
    private Resources res;
    private SortOrder sortOrder = SortOrder.Descending;
    private Button trashButton;
    /**
     * Holds the adapter's selection only while it is non-empty and the trash button exists;
     * onCheckStateChange clears it otherwise.
     */
    private ArrayList<Long> checkedIds;
    private int currentFolder;
    /**
     * The same list object is handed to the adapter, so updateMessages mutates it in place instead
     * of replacing it.
     */
    private List<Message> messages;
    private SearchView searchView = null;
    /**
     * True while the search field is expanded; it chooses the boolean that updateTitle passes to
     * onFragmentResumed.
     */
    private boolean searchMode = false;
    private Context context;
    private SwipeRefreshLayout swipeLayout;


    /**
     * Maps the folder to a title string; any value outside 0 to 2 falls back to the generic
     * messaging title.
     */
    private String getCurrentTitle() {
        String title = null;
        switch (currentFolder) {
            case 0:
                title = context.getString(R.string.inbox);
                break;
            case 1:
                title = context.getString(R.string.unread);
                break;
            case 2:
                title = context.getString(R.string.sent);
                break;
            default:
                title = context.getString(R.string.messaging);
                break;
        }
        return title;
    }

    public static MessagingListFragment newInstance() {
        MessagingListFragment fragment = new MessagingListFragment();

        return fragment;
    }

    /**
     * Hides the trash button in the sent folder (2), tells the adapter which folder to show and
     * recomputes the button's state. It dereferences trashButton and adapter, so it must run after
     * onCreateView.
     */
    private void updateListType() {

        if (this.currentFolder == 2) {
            trashButton.setVisibility(View.GONE);
        } else {
            trashButton.setVisibility(View.VISIBLE);
        }

        this.adapter.setType(this.currentFolder);
        onCheckStateChange();

    }

    public void clearCheckedIds() {
        if (checkedIds != null) {
            checkedIds.clear();
        }
    }

    /**
     * Empties the query without submitting it and collapses the field; it does nothing before
     * onCreateOptionsMenu has created the search view.
     */
    public void clearSearchText() {

        if (this.searchView != null) {

            this.searchView.setQuery("", false);
            this.searchView.setIconified(true);

        }

        return;
    }

    public SearchView getSearchView() {
        return searchView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        listener = (MessagingActivityInterface) context;
        this.context = context;
    }

    /**
     * Called by the adapter through MessagingCheckBoxListener and also directly here. With two ids
     * checked the trash button is drawn at full opacity; with none it is dimmed to 0.4 and the
     * stored ids are cleared.
     */
    @Override
    public void onCheckStateChange() {
        ArrayList<Long> ids = adapter.getCheckedIds();
        if (ids != null && ids.size() > 0) {
            if (trashButton != null) {
                this.checkedIds = ids;
                this.trashButton.setAlpha(1.0f);
            }
        } else {
            if (trashButton != null) {
                this.trashButton.setAlpha(0.4f);
            }
            clearCheckedIds();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        da = DataAccess.getInstance();
        // context is only non-null here because onAttach ran first.
        res = context.getResources();
        this.updateTitle();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.menu_messaging_list, menu);

        searchView = (SearchView) menu.findItem(R.id.list_messaging_search).getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(res.getString(R.string.search));

        // Reaches the search view's inner text field through its layout id; Color.parseColor
        // throws IllegalArgumentException if the stored accent colour string cannot be parsed.
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(Color.parseColor(da.getAccentTextColor()));
        searchEditText.setHintTextColor(Color.parseColor(da.getAccentTextColor()));

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchMode = true;
                updateTitle();
            }
        });

        // Returning false keeps SearchView's default close behaviour of clearing the text and
        // collapsing the field.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchMode = false;
                updateTitle();
                return false;
            }
        });

        // Call through to super to complete the inflation of the menu items.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_messaging_list, container, false);

        swipeLayout = rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Fetches messages from the server under the cancellable tag; when the fetch
                // succeeds, the list is reloaded from DataAccess rather than from the returned
                // data.
                swipeLayout.setRefreshing(true);
                TransportManager.getInstance().getCabApiClient().getMessages(CANCEL_REFRESH, new RequestListener() {
                    @Override
                    public void onRequestError(TransportError transportError) {
                        swipeLayout.setRefreshing(false);
                        Utilities.showMessage(context.getApplicationContext(), transportError.toString());
                        // Only this error class is saved as a login error and reported to the
                        // activity; other errors just show a message.
                        if (transportError.isUnauthroizedOrForbiddenOrGone()) {
                            da.saveLoginError(transportError);
                            listener.onTransportError();
                        }
                    }

                    @Override
                    public void onRequestSuccess(Object data) {
                        swipeLayout.setRefreshing(false);
                        updateMessages();
                    }

                    @Override
                    public void onRequestProgress(String status) {

                    }
                }, false);
            }
        });
        swipeLayout.setColorScheme(R.color.android_blue, R.color.android_green, R.color.black_20, R.color.android_green);

        ListView listView = (ListView) rootView.findViewById(R.id.messaging_listview);

        // Initial load in the current sort order, descending by default.
        messages = da.getMessageList(this.sortOrder);
        adapter = new CustomMessagesListAdapter(context, messages);


        // Without saved state the fragment starts in the inbox (0); restored ids are pushed into
        // the adapter so the check boxes reappear.
        if (savedInstanceState != null) {
            this.currentFolder = savedInstanceState.getInt(CURRENT_FOLDER);
            if (savedInstanceState.containsKey(CHECKED_IDS)) {
                this.checkedIds = ((ArrayList<Long>) savedInstanceState.getSerializable(CHECKED_IDS));
                this.adapter.setCheckedIds(checkedIds);
            }
        } else {
            this.currentFolder = 0;
        }

        // Set the listener
        adapter.setListener(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Notifies the activity first, then marks an unread message as read and reloads so
                // its read state shows; the reload also clears any search text.
                Message msg = (Message) adapter.getItem(position);
                listener.onMessageSelected(msg.getMessageId(), msg.getMessageType());
                if (!msg.isRead()) {
                    da.markMessageRead(msg.getMessageId(), true);
                }
                updateMessages();
            }
        });

        trashButton = (Button) rootView.findViewById(R.id.messaging_list_button_delete);
        Button composeButton = (Button) rootView.findViewById(R.id.messaging_list_button_compose);

        trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes only when something is checked, then clears the selection and reloads
                // the list.
                ArrayList<Long> checkedIds = adapter.getCheckedIds();
                if (checkedIds != null && checkedIds.size() > 0) {
                    da.deleteMessages(adapter.getCheckedIds());
                    clearCheckedIds();
                    updateMessages();
                }
            }
        });

        composeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCompose();
            }
        });

        // Sets the trash button's opacity from any selection that was restored above.
        onCheckStateChange();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // The search text is cleared for every menu item, including those not handled here, which
        // fall through and return false so other handlers can take them.
        clearSearchText();
        switch (item.getItemId()) {

            case R.id.menu_messaging_folder_inbox:
                this.currentFolder = 0;
                this.updateTitle();
                updateListType();
                break;
            case R.id.menu_messaging_folder_unread:
                this.currentFolder = 1;
                this.updateTitle();
                updateListType();
                break;
            case R.id.menu_messaging_folder_sent:
                this.currentFolder = 2;
                this.updateTitle();
                updateListType();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner and cancels any pending refresh by the same tag used in onRefresh.
        this.swipeLayout.setRefreshing(false);
        TransportManager.getInstance().cancelRequest(CANCEL_REFRESH);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every keystroke; returning false leaves the default SearchView handling in
        // place.
        adapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        adapter.getFilter().filter(query);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.updateListType();
        this.updateTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_FOLDER, currentFolder);
        // The adapter is null if state is saved before onCreateView has run.
        if (adapter != null) {
            outState.putSerializable(CHECKED_IDS, adapter.getCheckedIds());
        }
    }

    /**
     * Does nothing until onCreateView has loaded the list.
     */
    public void updateMessages() {
        if (messages != null) {
            messages.clear();
            messages.addAll(da.getMessageList(this.sortOrder));
            clearSearchText();
            adapter.updateList(messages);
            onCheckStateChange();
        }
    }

    public void updateTitle() {
        String title = this.getCurrentTitle();
        // While searching, false is passed as the second argument; otherwise true.
        if (searchMode) {
            listener.onFragmentResumed(title, false);
        } else {
            listener.onFragmentResumed(title, true);
        }
    }
}
