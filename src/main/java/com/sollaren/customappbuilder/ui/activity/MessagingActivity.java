/*
 * Hosts the messaging screens in one container, swapping a message list, a read view and a compose
 * view as fragments. onCreate sends the user to MainActivity when not logged in or while logging
 * out; otherwise it adds the list fragment once, reusing any instance the fragment manager
 * restored by tag. Read and compose screens are pushed on the back stack, so back returns to the
 * screen before them. Back first asks for confirmation while compose is visible, then collapses an
 * open list search. A local broadcast receiver, registered only between onResume and onPause,
 * refreshes the list, and onStop broadcasts a badge update.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.main.Broadcast;
import com.sollaren.customappbuilder.models.MessageType;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.fragment.MessagingComposeFragment;
import com.sollaren.customappbuilder.ui.fragment.MessagingListFragment;
import com.sollaren.customappbuilder.ui.fragment.MessagingReadFragment;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.sollaren.federal.R;

import java.util.List;

public class MessagingActivity extends BaseActionBarActivity implements MessagingActivityInterface {

	private IDataAccess dataAccess;

	/**
	 * Holds the discard-confirmation dialog while it is up; either button resets it to null so a
	 * later back press can build a new one.
	 */
	private AlertDialog exitAlert;

	private MessagingListFragment messagingListFragment;
	private MessagingReadFragment messagingReadFragment;
	private MessagingComposeFragment messagingComposeFragment;

	private Module module;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_messaging);

		Utilities.setTheme(this);

		dataAccess = DataAccess.getInstance();

		if (!dataAccess.isLoggedIn() || dataAccess.isLoggingOut()) {
			Log.error("Can't display message screen - not logged in or logging out in progress");

			final Intent intent = new Intent(this, MainActivity.class);
			// With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
			// removed and it is brought forward.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

			// Returning here keeps a logged-out user from getting any fragments.
			return;
		}

		module = (Module) getIntent().getSerializableExtra("module");

		// After a configuration change the fragment manager restores fragments itself, so look up
		// by tag first; adding unconditionally would place a second list fragment in the
		// container.
		messagingListFragment = (MessagingListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.MessagingListFragment");
		if (messagingListFragment == null) {
			addListFragment();
		}

		// Only looked up, never created here, so that onBackPressed also guards a compose fragment
		// that was restored.
		messagingComposeFragment = (MessagingComposeFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.MessagingComposeFragment");
	}

	private void addListFragment() {
		messagingListFragment = MessagingListFragment.newInstance();
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The list is the root screen and is not put on the back stack, so back from it falls
		// through to finishing the activity.
		transaction.replace(R.id.messaging_container, messagingListFragment, "com.sollaren.customappbuilder.ui.fragment.MessagingListFragment");
		transaction.commit();
	}

	public void addMessageComposeFragment(final long messageId, final int mode, final MessageType type) {
		messagingComposeFragment = MessagingComposeFragment.newInstance(messageId, mode, type);
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.messaging_container, messagingComposeFragment, "com.sollaren.customappbuilder.ui.fragment.MessagingComposeFragment");
		// Back-stacked so popping this transaction restores whichever fragment was showing before
		// compose.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onBackPressed() {
		// Only one dialog at a time: a back press while the dialog is already showing skips this
		// branch.
		if (messagingComposeFragment != null
				&& messagingComposeFragment.isVisible()
				&& (exitAlert == null
				|| !exitAlert.isShowing())) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.form_exit_dialog))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Hides the keyboard before leaving compose so it does not stay open
							// over the previous screen.
							final View view = getCurrentFocus();
							if (view != null) {
								final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
							}

							// Calls the superclass directly, because this override would show the
							// dialog again while compose is still visible.
							MessagingActivity.super.onBackPressed();
							exitAlert = null;
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitAlert = null;
							dialog.cancel();
						}
					});

			exitAlert = builder.create();
			exitAlert.show();

			return;
		}

		// An expanded search view consumes the back press and only clears its text.
		if (messagingListFragment != null && messagingListFragment.isVisible()
				&& messagingListFragment.getSearchView() != null
				&& !messagingListFragment.getSearchView().isIconified()) {

			messagingListFragment.clearSearchText();

			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onCompose() {
		// Passes -1 as the message id and mode 0, unlike reply, reply-all and forward, which pass
		// the chosen message's id.
		addMessageComposeFragment(-1L, 0, MessageType.Incoming);
	}

	@Override
	public void onDeleted(List<Long> messageIds) {
		dataAccess.deleteMessages(messageIds);
		// After deleting, navigates through the same back handling a user press would get.
		onBackPressed();
	}

	@Override
	public void onForward(long messageId, MessageType messageType) {
		addMessageComposeFragment(messageId, 4, messageType);
	}

	@Override
	public void onFragmentResumed(String title, boolean isMessageBox) {
		if (isMessageBox) {
			Utilities.setTitleCentered(this, title);
		} else {
			Utilities.setTitle(this, title);
		}
	}

	@Override
	public void onMessageSelected(long messageId, MessageType type) {
		// The field is replaced on each selection; the read view is back-stacked so back returns
		// to the list.
		messagingReadFragment = MessagingReadFragment.newInstance(messageId, type);
		final FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.messaging_container, messagingReadFragment, "com.sollaren.customappbuilder.ui.fragment.MessagingReadFragment");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Sets the keyboard state to hidden, then treats Up exactly like back, including the
			// compose confirmation.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with registration in onResume, so updates arrive only while this screen is in the
		// foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	@Override
	public void onReply(long messageId, MessageType messageType) {
		addMessageComposeFragment(messageId, 1, messageType);
	}

	@Override
	public void onReplyAll(long messageId, MessageType messageType) {
		addMessageComposeFragment(messageId, 2, messageType);
	}

	@Override
	public void onResume() {
		super.onResume();

		final IntentFilter filter = new IntentFilter("com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES");
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public void onSent() {
		Utilities.hideKeyboard(this, getWindow().getDecorView());
		// Popping the back stack directly bypasses onBackPressed, so no discard dialog appears
		// after a send.
		fragmentManager.popBackStack();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Sent when the screen stops so other screens can refresh their badge after messages were
		// changed here.
		Broadcast.send(this, "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES_BADGE");
	}

	@Override
	public void onTransportError() {
		// Unlike the logged-out path in onCreate, no CLEAR_TOP flag is added.
		final Intent mainActivityIntent = new Intent(this, MainActivity.class);
		startActivity(mainActivityIntent);
		finish();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Drops any intent whose action is not the messages-update action.
			if (!Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.broadcast.UPDATE_MESSAGES", null)) {
				return;
			}

			// Looked up by tag rather than using the field, so the fragment currently attached is
			// refreshed; when none is attached nothing happens.
			final MessagingListFragment fragment = (MessagingListFragment) fragmentManager.findFragmentByTag("com.sollaren.customappbuilder.ui.fragment.MessagingListFragment");
			if (fragment != null) {
				fragment.updateMessages();
			}
		}
	};
}
