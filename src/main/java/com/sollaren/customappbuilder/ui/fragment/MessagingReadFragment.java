/*
 * Shows one stored message, chosen by the id and type passed to newInstance, and offers delete,
 * reply, reply-all and forward both as buttons and as options-menu items. Each action is handed to
 * the hosting activity through MessagingActivityInterface, which onAttach casts; this fragment
 * only reads data. Deep links are switched off from onCreate until onDestroy. If no message is
 * found, it shows a notice and pops itself off the back stack.
 */
package com.sollaren.customappbuilder.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.ui.activity.MessagingActivityInterface;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.DeepLinkManager;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.List;

public class MessagingReadFragment extends BaseFragment {
    public static final String MESSAGING_READ_FRAGMENT_TAG = "com.sollaren.customappbuilder.ui.fragment.MessagingReadFragment";
    private MessagingActivityInterface listener;
    private long messageId;
    private MessageType messageType;
    private IDataAccess da;
    private Resources res;
    private Button trashButton;
    private Button replyButton;
    private Button replyAllButton;
    private Button forwardButton;
    private Context context;
    private Message message;

    /**
     * Hands a one-element id list to the activity rather than deleting here; message must already
     * have been loaded by onCreateView.
     */
    private void delete() {
        List<Long> lst = new ArrayList<Long>();
        lst.add(message.getMessageId());
        listener.onDeleted(lst);
    }

    /**
     * The type is stored as its string form and read back with MessageType.valueOf in onCreate,
     * which throws IllegalArgumentException if the string is not a constant name.
     */
    public static MessagingReadFragment newInstance(long messageId, MessageType messageType) {
        MessagingReadFragment fragment = new MessagingReadFragment();
        Bundle args = new Bundle();
        args.putLong("messageId", messageId);
        args.putString("messageType", messageType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
        listener = (MessagingActivityInterface) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the ALLOW call in onDestroy.
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.DISABLE);
        da = DataAccess.getInstance();
        res = context.getResources();

        Bundle args = getArguments();
        this.messageId = args.getLong("messageId");
        this.messageType = MessageType.valueOf(args.getString("messageType"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.menu_messaging_read, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_messaging_read, container, false);

        message = da.getMessage(messageId,messageType);

        // On a missing message the fragment pops itself and returns the bare layout without wiring
        // any buttons, so message stays null.
        if (message == null) {
            Utilities.showMessage(context,getString(R.string.no_message));
            getFragmentManager().popBackStack();
            return rootView;
        }

        TextView sender = (TextView) rootView.findViewById(R.id.messaging_read_sender);
        TextView date = (TextView) rootView.findViewById(R.id.messaging_read_date);
        TextView subject = (TextView) rootView.findViewById(R.id.messaging_read_subject);
        TextView to = (TextView) rootView.findViewById(R.id.messaging_read_recipients);
        TextView body = (TextView) rootView.findViewById(R.id.messaging_read_body);

        // A message without a sender leaves the sender field blank.
        if (message.getSender() != null) {
            sender.setText(message.getSender().getName());
        }
        date.setText(DateTimeFormatHelper.INSTANCE.getLongDateShortTimeFormatter(requireContext()).print(message.getSentTime()));
        subject.setText(message.getSubject());
        to.setText("To: " + message.getRecipients().getNames());

        // set movement method so that we can scroll the text box,
        // and also set autolinkmask so that web links are clickable
        body.setAutoLinkMask(Linkify.WEB_URLS);
        body.setLinksClickable(true);
        body.setMovementMethod(new ScrollingMovementMethod());
        body.setText(message.getBody());

        trashButton = (Button) rootView.findViewById(R.id.messaging_read_button_delete);
        replyButton = (Button) rootView.findViewById(R.id.messaging_read_button_reply);
        replyAllButton = (Button) rootView.findViewById(R.id.messaging_read_button_reply_all);
        forwardButton = (Button) rootView.findViewById(R.id.messaging_read_button_forward);

        // Sent messages get no trash button or click listener.
        if (messageType.equals(MessageType.valueOf("Sent"))) {
            trashButton.setVisibility(View.GONE);
        } else {
            trashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete();
                }
            });
        }

        // Reply, reply-all and forward pass only the id and type, so the activity looks the
        // message up again.
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReply(messageId,messageType);
            }
        });

        replyAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReplyAll(messageId,messageType);
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onForward(messageId,messageType);
            }
        });

        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DeepLinkManager.setDeepLinksControlStatus(DeepLinkManager.DeepLinksControl.ALLOW);
    }

    /**
     * Unknown ids return false so other handlers can process them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.menu_messaging_delete:
                delete();
                break;

            case R.id.menu_messaging_reply:
                listener.onReply(messageId,messageType);
                break;

            case R.id.menu_messaging_replyall:
                listener.onReplyAll(messageId,messageType);
                break;

            case R.id.menu_messaging_forward:
                listener.onForward(messageId,messageType);
                break;

            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is always the generic messaging string, with false as the second argument.
        listener.onFragmentResumed(getString(R.string.messaging), false);
    }


}
