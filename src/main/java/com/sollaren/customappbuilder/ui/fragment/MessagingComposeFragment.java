/*
 * Lets the user write and send a message as a new message, reply, reply-all or forward. onCreate
 * reads the arguments built by newInstance, loads the original message, the user and group lists,
 * and seeds a Recipients set, or restores it from saved state. onCreateView fills the subject and
 * quoted body, wires the send and recipient-picker controls, and draws each recipient as a
 * removable pill in a flow layout. The picker replaces this fragment in its container and reports
 * back through onRecipientsSelected. send checks the input, submits a Message marked Sent and
 * tells the host activity. Deep links are disabled from onCreate until onDestroy.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.Recipients;
import com.sollaren.customappbuilder.models.User;
import com.sollaren.customappbuilder.ui.activity.ISaveWork;
import com.sollaren.customappbuilder.ui.activity.MessagingActivityInterface;
import com.sollaren.customappbuilder.ui.view.CustomEmailButton;
import com.sollaren.customappbuilder.ui.view.FlowLayout;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class MessagingComposeFragment extends BaseFragment implements ISaveWork, GetRecipientsDialogFragment.Listener {

    /**
     * Compose modes passed as the type argument; onCreateView tests the literal 4, which is the
     * forward value.
     */
    public static final int MESSAGING_COMPOSE_NEW = 0;
    public static final int MESSAGING_COMPOSE_REPLY = 1;
    public static final int MESSAGING_COMPOSE_REPLY_ALL = 2;
    public static final int MESSAGING_COMPOSE_FORWARD = 4;

    public static final String MESSAGING_COMPOSE_FRAGMENT_TAG = MessagingComposeFragment.class
            .getName();
    /**
     * Bundle key under which onSaveInstanceState stores the recipients and onCreate reads them
     * back.
     */
    public static final String RECIPIENTS = "recipients";

    private EditText body;
    private Context context;
    private IDataAccess da;
    private DateTimeFormatter dateTimeFormatter;
    private FlowLayout.LayoutParams flowLP;
    private ViewGroup flowLayout;
    private int fragmentContainerId;
    private List<Group> groups;
    private ImageView imageTo;
    private MessagingActivityInterface listener;
    private long messageId;
    private MessageType messageType;
    private Message message;
    private Recipients recipients;
    private Resources res;
    private ScrollView scrollView;
    private EditText subject;
    private int type;
    private User sender;
    private List<User> users;
    private View view;

    /**
     * Each pill's button carries its User or Group under KEY_USER_OR_GROUP, so a tap removes that
     * entry from both the layout and the recipients set.
     */
    private OnClickListener removeItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Object obj = v.getTag(R.id.KEY_USER_OR_GROUP);
            removeItem(obj);
            scrollToTop();
        }
    };

    /**
     * Clears and redraws every pill from the given set. Users with an empty name get no pill but
     * stay in the set, while groups are always drawn. Before onCreateView has set flowLayout, this
     * does nothing.
     */
    private void addRecipientsToUi(Recipients recipients) {
        if (flowLayout != null) {
            flowLayout.removeAllViews();
            for (User usr : recipients.getUsers()) {
                if (!TextUtils.isEmpty(usr.getName())) {
                    addUserOrGroupToUi(usr);
                }
            }

            for (Group grp : recipients.getGroups()) {
                addUserOrGroupToUi(grp);
            }
        }
    }

    /**
     * The messageType key is only written when messageType is non-null. onCreate passes the stored
     * string straight to MessageType.valueOf, so it relies on that key being present.
     */
    public static MessagingComposeFragment newInstance(long messageId, int type,
                                                       MessageType messageType) {
        MessagingComposeFragment f = new MessagingComposeFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("messageId", messageId);
        bundle.putInt("type", type);
        if (messageType != null) {
            bundle.putString("messageType", messageType.toString());
        }
        f.setArguments(bundle);
        return f;
    }

    /**
     * Posted on the root view with a 500 ms delay, so the scroll runs on the UI thread after the
     * current removal has been handled.
     */
    private void scrollToTop() {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        }, 500);
    }

    /**
     * Recipients are checked before the subject, so only one message is shown at a time.
     * getText().toString() does not return null, so the length test decides here, and a subject of
     * a single space passes.
     */
    private void send() {
        if (recipients.isEmpty()) {
            Utilities.showMessage(context, res.getString(R.string.recipient_required));
        } else {
            String sbj = subject.getText().toString();
            if (sbj == null || sbj.length() == 0) {
                Utilities.showMessage(context, res.getString(R.string.subject_required));
            } else {
                // The new message has id -1, type Sent, the current time and a fresh sender whose
                // name is the "me" string, not the original sender.
                Message msg = new Message();
                msg.getRecipients().addAll(recipients);
                msg.setSender(new User());
                msg.getSender().setName(res.getString(R.string.me));
                msg.setSentTime(new DateTime());
                msg.setSubject(sbj);
                msg.setBody(body.getText().toString());
                msg.setMessageType(MessageType.Sent);
                msg.setMessageId(-1);
                DataAccess.getInstance().submitMessage(msg);
                listener.onSent();
            }
        }
    }

    /**
     * Uses the container id captured in onCreateView, so the view must exist first. The target
     * fragment lets the picker call onRecipientsSelected, and the back-stack entry returns to this
     * screen when the picker is popped.
     */
    private void showRecipientSelectionDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment dialog = GetRecipientsDialogFragment.newInstance(recipients);
        dialog.setTargetFragment(this, 0);
        FragmentTransaction trans = fm.beginTransaction();
        trans.replace(fragmentContainerId, dialog,
                "com.sollaren.customappbuilder.ui.fragment.GetRecipientsDialogFragment");
        trans.addToBackStack(null);
        trans.commit();
    }

    /**
     * Ignores null. It skips an item already shown: it compares by equals against each pill's tag,
     * so a second add of the same user gives one pill. Every child is cast to CustomEmailButton,
     * so the layout may hold only pills.
     */
    public void addUserOrGroupToUi(Object newItem) {
        CustomEmailButton itemPill;
        if (newItem != null) {
            View item;
            Object obj;
            boolean found = false;
            for (int i = 0; i < flowLayout.getChildCount(); i++) {
                item = flowLayout.getChildAt(i);
                obj = ((CustomEmailButton) item).getButton().getTag(R.id.KEY_USER_OR_GROUP);
                if (obj != null && obj.equals(newItem)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                String name;
                // Any item that is not a User is cast to Group and labelled with its full name.
                if (newItem instanceof User) {
                    name = ((User) newItem).getName();
                } else {
                    name = ((Group) newItem).getFullName();
                }
                itemPill = new CustomEmailButton(context, name, newItem);
                itemPill.getButton().setOnClickListener(removeItemClickListener);
                flowLayout.addView(itemPill, flowLP);
            }
        }
    }

    @Override
    public boolean canSaveWork() {
        return false;
    }

    @Override
    public List<Group> getGroupsList() {
        return groups;
    }

    @Override
    public String getTitle() {
        return res.getString(R.string.inbox);
    }

    @Override
    public List<User> getUserList() {
        return users;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        listener = (MessagingActivityInterface) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);

        da = DataAccess.getInstance();
        // Depends on onAttach having already stored context.
        res = context.getResources();
        Bundle b = getArguments();
        messageId = b.getLong("messageId");
        type = b.getInt("type");
        messageType = MessageType.valueOf(b.getString("messageType"));
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getLongDateShortTimeFormatter(
                requireContext());

        users = da.getUserList(ModuleType.Messaging, null);
        this.groups = da.getGroupList();
        // The original message may be null, for example for a new message. In that case sender
        // stays null and onCreateView leaves the subject and body empty.
        message = da.getMessage(messageId, messageType);
        if (message != null) {
            sender = message.getSender();
        }

        // Restored recipients take priority over the type-based seeding, so edits made before a
        // recreation survive.
        if (savedInstanceState != null) {
            recipients = (Recipients) savedInstanceState.getSerializable(RECIPIENTS);
        } else {
            recipients = new Recipients();
            // NEW, FORWARD and any other value start with no recipients.
            switch (type) {
                case MESSAGING_COMPOSE_NEW:
                    break;

                case MESSAGING_COMPOSE_REPLY:
                    // The sender is added only if present, not empty and not already listed.
                    if (sender != null && !sender.isEmpty()) {
                        if (!recipients.contains(sender)) {
                            recipients.addUser(sender);
                        }
                    }
                    break;

                case MESSAGING_COMPOSE_REPLY_ALL:
                    // For example, an original sent by B to {A, C} gives {A, C, B}. If B was
                    // already among the recipients, B is not added a second time.
                    recipients.addAll(message.getRecipients());
                    if (sender != null && !sender.isEmpty()) {
                        if (!recipients.contains(sender)) {
                            recipients.addUser(sender);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_messaging_compose, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_messaging_compose, container, false);
        // Saved for showRecipientSelectionDialog, which puts the picker in this same container.
        fragmentContainerId = ((ViewGroup) container).getId();
        flowLP = new FlowLayout.LayoutParams(8, 8);
        flowLayout = (ViewGroup) view.findViewById(R.id.messaging_compose_flow_layout);
        subject = (EditText) view.findViewById(R.id.messaging_compose_subject);
        body = (EditText) view.findViewById(R.id.messaging_compose_body);
        scrollView = (ScrollView) view.findViewById(R.id.messaging_scrollview);

        if (message != null) {
            StringBuilder sb = new StringBuilder("");
            // Forward gets "FW: " and no placeholder. Every other type gets "RE: " plus a "Compose
            // email reply" line and three newlines above the quote.
            if (type == 4) {
                subject.setText("FW: " + message.getSubject());
            } else {
                subject.setText("RE: " + message.getSubject());
                sb.append("" + "Compose email reply" + "\n\n\n");
            }

            // Quote the original message below a separator line
            sb.append("" +
                    "------------------------------------------" + "\n" +
                    message.getSender().getName() + "\n" +
                    dateTimeFormatter.print(message.getSentTime()) + "\n\n" +
                    (message.getBody() != null && message.getBody().length() > 0 ?
                    message.getBody() :
                    ""));
            // The whole body, placeholder included, is tinted with the black_40 color.
            Spannable s = new SpannableString(sb);
            s.setSpan(new ForegroundColorSpan(res.getColor(R.color.black_40)), 0,
                    s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            body.setText(s);

            // Clear the reply placeholder once the body gains focus
            body.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Runs on every focus gain, but only acts while the text still begins with
                        // the placeholder. replace removes all occurrences of the placeholder,
                        // leaving the newlines and the quote.
                        if (body.getText().toString().startsWith("Compose email reply")) {
                            body.setText(
                                    body.getText().toString().replace("Compose email reply", ""));
                        }
                    }
                }
            });
        }

        TextView send = (TextView) view.findViewById(R.id.messaging_compose_button_send);
        TextView spinner = (TextView) view.findViewById(R.id.messaging_compose_spinner);

        // The spinner text and the contacts image both open the same recipient picker.
        spinner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecipientSelectionDialog();
            }
        });

        imageTo = (ImageView) view.findViewById(R.id.messaging_compose_button_contacts);
        imageTo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecipientSelectionDialog();
            }
        });

        String primAppColor = da.getButtonColor();
        String primAppTextColor = da.getButtonTextColor();

        int strokeColor = Color.parseColor(primAppColor);
        int textColor = Color.parseColor(primAppTextColor);
        send.setTextColor(textColor);
        // The pressed and focused fill keeps the stroke's RGB at alpha 190 of 255. For example, a
        // stroke of #2060A0 gives argb(190, 0x20, 0x60, 0xA0).
        int fillColor = Color
                .argb(190, Color.red(strokeColor), Color.green(strokeColor),
                        Color.blue(strokeColor));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {
                android.R.attr.state_pressed
        }, new ColorDrawable(fillColor));
        states.addState(new int[] {
                android.R.attr.state_focused
        }, new ColorDrawable(fillColor));
        // The empty state set matches any state. StateListDrawable uses the first matching entry,
        // so this default must be added after the pressed and focused entries.
        states.addState(new int[] {}, new ColorDrawable(strokeColor));
        send.setBackgroundDrawable(states);

        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Draws the recipients seeded or restored in onCreate.
        addRecipientsToUi(recipients);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Re-enables the deep links that onCreate disabled.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);
    }

    @Override
    public void onFragmentResumed(String title) {
        // The false flag is passed on unchanged to the host along with the title.
        listener.onFragmentResumed(title, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_messaging_cancel:
                // Cancel goes through the activity's back handling, which pops this fragment
                // without sending.
                getActivity().onBackPressed();
                return true;

            case R.id.menu_messaging_send:
                send();
                return true;
        }

        // Returning false for other ids lets the activity or other fragments handle them.
        return false;
    }

    @Override
    public void onRecipientsSelected(List<User> users, List<Group> groups) {
        // The previous set is discarded, so the picker's lists become the entire selection rather
        // than being merged in.
        recipients = new Recipients();
        setRecipients(users, groups);
        addRecipientsToUi(recipients);
    }

    @Override
    public void onResume() {
        super.onResume();
        onFragmentResumed(res.getString(R.string.inbox));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Recipients is stored as a Serializable and read back in onCreate under the same key.
        outState.putSerializable(RECIPIENTS, recipients);
    }

    /**
     * Removes only the first pill whose tag equals obj, then drops the matching user or group from
     * recipients. If no pill matches, the set is left unchanged, including users without a name,
     * who have no pill.
     */
    public void removeItem(Object obj) {
        View item;
        boolean isUser;
        if (obj != null) {
            for (int i = 0; i < flowLayout.getChildCount(); i++) {
                item = flowLayout.getChildAt(i);
                Object mObj =
                        ((CustomEmailButton) item).getButton().getTag(R.id.KEY_USER_OR_GROUP);
                if (mObj != null && mObj.equals(obj)) {
                    flowLayout.removeViewAt(i);
                    isUser = obj instanceof User;
                    if (!isUser) {
                        recipients.removeGroup((Group) obj);
                    } else {
                        recipients.removeUser((User) obj);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Adds only entries not already in recipients, so duplicates in the input collapse. For
     * example, users [A, A] and groups [G] on an empty set give {A, G}.
     */
    public void setRecipients(List<User> users, List<Group> groups) {
        for (User u : users) {
            if (!recipients.contains(u)) {
                recipients.addUser(u);
            }
        }
        for (Group g : groups) {
            if (!recipients.contains(g)) {
                recipients.addGroup(g);
            }
        }
    }
}
