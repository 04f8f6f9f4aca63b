package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.Message;
import com.sollaren.customappbuilder.ui.fragment.MessagingCheckBoxListener;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormatter;

/**
 * Lists messages split into inbox, unread and sent buckets; type picks the bucket shown (0 inbox,
 * 1 unread, 2 sent, any other value inbox). The ids of checked rows are kept for bulk actions.
 */
public class CustomMessagesListAdapter extends BaseAdapter implements Filterable {

	private ArrayList<Long> checkedIds;
	private Context context;
	private DateTimeFormatter dateTimeFormatter;
	private ArrayList<Message> inbox = new ArrayList<Message>();
	private MessageFilter messageFilter;
	private ArrayList<Message> currentMessages = new ArrayList<Message>();
	private MessagingCheckBoxListener listener;
	private Resources res;
	private ArrayList<Message> sent = new ArrayList<Message>();
	private int textColorDark;
	private int textColorLight;
	private int type;
	private ArrayList<Message> unread = new ArrayList<Message>();

	public CustomMessagesListAdapter(Context context, List<Message> data) {
		this.context = context;
		dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getLongDateShortTimeFormatter(context);
		this.messageFilter = new MessageFilter();
		this.res = context.getResources();
		this.type = 0;
		this.checkedIds = new ArrayList<Long>();
		this.textColorDark = res.getColor(R.color.black_100);
		this.textColorLight = res.getColor(R.color.black_40);
		updateList(data);
	}

	private void clearCheckedIds() {
		if (checkedIds != null) {
			checkedIds.clear();
			notifyDataSetChanged();
		}
		if (listener != null) {
			listener.onCheckStateChange();
		}
	}

	/**
	 * Returns the bucket list itself, not a copy, so currentMessages shares it until a filter
	 * result replaces it.
	 */
	private ArrayList<Message> getCurrentMessages() {
		switch (type) {
		case 0:
			return inbox;
		case 1:
			return unread;
		case 2:
			return sent;
		default:
			return inbox;
		}
	}

	public ArrayList<Long> getCheckedIds() {
		return checkedIds;
	}

	@Override
	public int getCount() {
		return currentMessages.size();
	}

	@Override
	public Filter getFilter() {
		return messageFilter;
	}

	@Override
	public Object getItem(int position) {
		return currentMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View item;

		// handle possible view recycling
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			item = inflater.inflate(R.layout.list_row_messging, null);
			holder.sender = (TextView) item.findViewById(R.id.list_row_messaging_sender);
			holder.subject = (TextView) item.findViewById(R.id.list_row_messaging_subject);
			holder.date = (TextView) item.findViewById(R.id.list_row_messaging_date);
			holder.checkBox = (CheckBox) item.findViewById(R.id.list_row_messaging_checkbox);

			// associate the holder with the view for later lookup
			item.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			item = convertView;
		}

		// lookup the message by selecting the proper item from the data list
		Message message = (Message) getItem(position);

		// display the message details
		if (message != null) {
			if (type == 2) {
				if (!message.getRecipients().isEmpty()) {
					holder.sender.setText(message.getRecipients().getNames());
				}
			} else {
				if (message.getSender() != null) {
					holder.sender.setText(message.getSender().getName());
				}
			}
			holder.subject.setText(message.getSubject());
			holder.date.setText(dateTimeFormatter.print(message.getSentTime()));
		}

		// The row's checkbox carries the message id in its tag, so the listener reads the id from
		// the view and recycled rows always act on the message they now show.
		holder.checkBox.setTag(message.getMessageId());
		holder.checkBox.setChecked(checkedIds.contains(message.getMessageId()));
		// Sent rows cannot be checked, so their checkbox is hidden and no listener is attached.
		if (type == 2) { // sent
			holder.checkBox.setVisibility(View.GONE);
		} else {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					long messageId = (Long) buttonView.getTag();
					if (isChecked) {
						checkedIds.add(messageId);
					} else {
						checkedIds.remove(messageId);
					}
					listener.onCheckStateChange();
				}
			});
		}

		// Unread incoming messages are dark; read incoming and sent messages are light.
		switch (message.getMessageType()) {
		case Incoming:
			if (message.isRead()) {
				holder.sender.setTextColor(textColorLight);
				holder.subject.setTextColor(textColorLight);
			} else {
				holder.sender.setTextColor(textColorDark);
				holder.subject.setTextColor(textColorDark);
			}
			break;
		case Sent:
			holder.sender.setTextColor(textColorLight);
			holder.subject.setTextColor(textColorLight);
			break;
		default:
			break;
		}

		return item;
	}

	public void setCheckedIds(ArrayList<Long> ids) {
		this.checkedIds = ids;
		notifyDataSetChanged();
	}

	public void setListener(MessagingCheckBoxListener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing if the type is unchanged. Otherwise checked ids are cleared because they belong
	 * to the previous bucket, and any filtered result is replaced by the whole new bucket.
	 */
	public void setType(int type) {
		if (this.type == type) {
			return;
		}
		this.type = type;
		clearCheckedIds();
		currentMessages = getCurrentMessages();
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds all three buckets from scratch. An unread incoming message goes into both inbox and
	 * unread. Types other than Incoming and Sent are left out of every bucket.
	 */
	public void updateList(List<Message> data) {
		inbox.clear();
		unread.clear();
		sent.clear();
		clearCheckedIds();

		for (Message message : data) {
			switch (message.getMessageType()) {
			case Incoming:
				inbox.add(message);
				if (!message.isRead()) {
					unread.add(message);
				}
				break;
			case Sent:
				sent.add(message);
				break;
			default:
				break;
			}
		}

		currentMessages = getCurrentMessages();
		notifyDataSetChanged();
	}

	// Subclasses

	private class MessageFilter extends Filter {

		@Override
		// Invoked in a worker thread to filter the data according to the constraint.
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			// Lower-casing with Locale.US keeps matching the same whatever the device locale's
			// case rules are.
			String filterString = constraint.toString().toLowerCase(Locale.US);

			// An empty constraint leaves values null, which publishResults takes to mean show the
			// whole current bucket.
			if (!TextUtils.isEmpty(filterString)) {
				List<Message> tempRows = new ArrayList<Message>();

				// Filter for messages containing the search string
				for (Message message : getCurrentMessages()) {
					// Sender, subject and formatted time are joined without separators, so a
					// search string can match across field boundaries.
					String searchableString = (message.getSender() + message.getSubject() + dateTimeFormatter.print(message.getSentTime())).toLowerCase(Locale.US);

					if (searchableString.contains(filterString)) {
						tempRows.add(message);
					}
				}

				filterResults.values = tempRows;
				filterResults.count = tempRows.size();
			}

			return filterResults;
		}

		@Override
		// Invoked in the UI thread to publish the filtering results in the user interface.
		protected void publishResults(CharSequence constraint, FilterResults results) {
			if (results.values != null) {
				currentMessages = (ArrayList<Message>) results.values;
			} else {
				currentMessages = getCurrentMessages();
			}
			notifyDataSetChanged();
		}

	}

	/**
	 * The holder to group our views per row. This approach is more efficient than the {@code findViewById()} call.
	 */
	private class ViewHolder {

		private TextView sender;
		private TextView subject;
		private TextView date;
		private CheckBox checkBox;

	}
}
