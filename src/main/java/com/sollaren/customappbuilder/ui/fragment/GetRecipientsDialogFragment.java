/*
 * Shows a searchable, checkable list of users and groups on behalf of a target fragment, which is
 * cast to Listener and supplies the data and title and receives the result. onViewCreated takes
 * the starting selection from saved state if present, or otherwise from the arguments. It seeds
 * one users adapter and one groups adapter with that selection and joins them under two section
 * headers in a single ListView. Search text goes to both adapters' filters, and taps toggle items
 * in the adapters' checked sets. Apply passes the checked lists to the listener and pops the back
 * stack, while Cancel only pops. onSaveInstanceState stores the search text and checked sets so a
 * recreated view starts from them.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.commonsware.cwac.merge.MergeAdapter;

import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.Recipients;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.ui.adapter.CustomRecipientGroupsAdapter;
import com.sollaren.customappbuilder.ui.adapter.CustomRecipientUsersAdapter;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.List;

public class GetRecipientsDialogFragment extends BaseFragment {

    /**
     * The target fragment implements this: it provides the lists and title that are shown, and it
     * is told the final choice.
     */
    public interface Listener {

        List<User> getUserList();

        List<Group> getGroupsList();

        String getTitle();

        /**
         * Called from every onResume with the messaging string, including when this fragment comes
         * back to the front of the back stack.
         */
        void onFragmentResumed(String title);

        /**
         * Called only by the Apply button, with the checked lists of the two adapters.
         */
        void onRecipientsSelected(List<User> recipientsUsers, List<Group> recipientsGroups);
    }

    public static final String TAG = "com.sollaren.customappbuilder.ui.fragment.GetRecipientsDialogFragment";

    /**
     * One key is used both for the initial selection in the arguments and for the current
     * selection in saved state, so onViewCreated can read either source the same way.
     */
    private static final String RECIPIENTS = "recipients";
    private static final String SEARCH_TEXT = "search_text";

    /**
     * Set in onAttach and used later to build headers and to read the title string in onResume.
     */
    private Context context;
    private Listener listener;

    private EditText searchField;
    private ListView listViewUsersAndGroups;

    private MergeAdapter mergeAdapter;
    private CustomRecipientUsersAdapter adapterUsers;
    private CustomRecipientGroupsAdapter adapterGroups;

    /**
     * Builds a section label 42dp tall with 15dp left padding and a tinted background, for use as
     * a MergeAdapter header row.
     */
    private View createListSectionHeader(int resId) {

        Resources res = context.getResources();

        // Set details of the header to be created
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                         Utilities.convertDpToPixels(42f, context));
        TextViewRobotoBold mergeAdapterHeader = new TextViewRobotoBold(context);

        mergeAdapterHeader.setLayoutParams(layoutParams);
        mergeAdapterHeader.setBackgroundColor(res.getColor(R.color.black_15));
        mergeAdapterHeader.setGravity(Gravity.CENTER_VERTICAL);
        mergeAdapterHeader.setPadding(Utilities.convertDpToPixels(15f, context), 0, 0, 0);
        mergeAdapterHeader.setText(resId);
        // The unit is pixels because getDimensionPixelSize already returns pixels; the default sp
        // unit would scale the size a second time.
        mergeAdapterHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                       res.getDimensionPixelSize(R.dimen.label_text_size));

        return mergeAdapterHeader;
    }

    /**
     * The Recipients must not be null, because onViewCreated reads its users and groups when there
     * is no saved state.
     */
    public static GetRecipientsDialogFragment newInstance(Recipients recipients) {

        GetRecipientsDialogFragment fragment = new GetRecipientsDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(RECIPIENTS, recipients);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        this.context = context;

        // The fragment that opens this one must set itself as the target fragment and implement
        // Listener, or this cast fails or leaves listener null.
        listener = (Listener) getTargetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.dialog_fragment_get_recipients, container, false);
    }

    @Override
    public void onResume() {

        super.onResume();

        listener.onFragmentResumed(context.getString(R.string.messaging));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // This relies on the search field and both adapters from onViewCreated, and it replaces
        // the argument selection with the current checks.
        outState.putString(SEARCH_TEXT, searchField.getText().toString());

        Recipients selectedRecipients = new Recipients();
        selectedRecipients.setUsers(adapterUsers.getChecked());
        selectedRecipients.setGroups(adapterGroups.getChecked());

        outState.putSerializable(RECIPIENTS, selectedRecipients);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        searchField = view.findViewById(R.id.dialog_get_recipients_search);
        listViewUsersAndGroups = view.findViewById(R.id.dialog_get_recipients_users_groups_listView);

        Utilities.setTitle((AppCompatActivity)getActivity(), listener.getTitle());

        Recipients selectedRecipients;

        // The arguments are used only when there is no saved state
        if (savedInstanceState != null) {

            // The text is restored before the watcher is added and before the adapters exist, so
            // restoring it does not call the filters.
            searchField.setText(savedInstanceState.getString(SEARCH_TEXT));
            selectedRecipients = (Recipients) savedInstanceState.getSerializable(RECIPIENTS);
        } else {
            selectedRecipients = (Recipients) getArguments().getSerializable(RECIPIENTS);
        }

        // The adapters are assigned further down this method, and edits can only happen after it
        // returns, so onTextChanged always finds them set.
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The same query goes to both adapters, so the users section and the groups
                // section each narrow by their own filter as the user types.
                adapterUsers.getFilter().filter(s);
                adapterGroups.getFilter().filter(s);
            }
        });

        List<User> userList = listener.getUserList();

        adapterUsers = new CustomRecipientUsersAdapter(getActivity(), userList, selectedRecipients.getUsers());

        List<Group> groupList = listener.getGroupsList();

        adapterGroups = new CustomRecipientGroupsAdapter(getActivity(), groupList, selectedRecipients.getGroups());

        // The row order is users header, users, groups header, groups, and list positions include
        // the header rows, so position 0 is the users header.
        mergeAdapter = new MergeAdapter();

        mergeAdapter.addView(createListSectionHeader(R.string.users));
        mergeAdapter.addAdapter(adapterUsers);
        mergeAdapter.addView(createListSectionHeader(R.string.groups));
        mergeAdapter.addAdapter(adapterGroups);

        listViewUsersAndGroups.setAdapter(mergeAdapter);
        listViewUsersAndGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // MergeAdapter maps the flat position to the item of whichever part holds it; any
                // object returned for a header row fails both instanceof checks, so the tap is
                // ignored.
                Object selectedUserOrGroup = mergeAdapter.getItem(position);

                // If a user is going to be toggled
                if (selectedUserOrGroup instanceof User) {

                    User user = (User) selectedUserOrGroup;

                    adapterUsers.toggleChecked(user);
                    // The list is redrawn so the check mark shows the new state.
                    adapterUsers.notifyDataSetChanged();

                // If a group is going to be toggled
                } else if (selectedUserOrGroup instanceof Group) {

                    Group group = (Group) selectedUserOrGroup;

                    // Only groups with the message routing module type can be toggled
                    if (group.hasMessageRoutingModuleType()) {

                        adapterGroups.toggleChecked(group);
                        adapterGroups.notifyDataSetChanged();
                    }
                }
            }
        });


        final Button closeButton = view.findViewById(R.id.dialog_get_recipients_Cancel);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel does not call the listener, so changes made here are dropped.
                getFragmentManager().popBackStack();
            }
        });

        Button applyButton = view.findViewById(R.id.dialog_get_recipients_Apply);

        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The listener gets the result before the pop, while this fragment is still on the
                // stack.
                listener.onRecipientsSelected(adapterUsers.getChecked(), adapterGroups.getChecked());

                getFragmentManager().popBackStack();
            }
        });

        // Heights are still 0 during onViewCreated, so the padding is worked out after the first
        // layout pass.
        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

        if (viewTreeObserver.isAlive()) {

            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    // The observer is fetched again because the one captured earlier may no longer
                    // be alive.
                    final ViewTreeObserver currentViewTreeObserver = view.getViewTreeObserver();

                    if (currentViewTreeObserver.isAlive()) {

                        // The listener removes itself at once, so the padding is set only once.
                        currentViewTreeObserver.removeOnGlobalLayoutListener(this);

                        final FrameLayout frameLayout = view.findViewById(R.id.dialog_get_recipients_BottomNavSeparator);
                        // The bottom padding lets the last rows scroll clear of the bottom
                        // buttons; for example, a 144px button plus a 3px separator gives 147px.
                        int listViewPadding = closeButton.getHeight() + frameLayout.getHeight();

                        listViewUsersAndGroups.setPadding(0, 0, 0, listViewPadding);
                    }
                }
            });
        }
    }
}
