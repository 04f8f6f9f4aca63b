/*
 * Robolectric tests for the drafts adapters. One test covers the single list, where rows show each
 * draft's short date-time. The other covers the two-list layout: a date adapter lists day labels,
 * and a time adapter shows the drafts of one chosen day out of a list of per-day lists. Each test
 * builds drafts from form ids and fixed timestamps, then checks the row counts and the formatted
 * row text. It then clicks a row's delete icon. The DeletingListener only removes from the list it
 * points at, so each test calls notifyDataSetChanged itself before checking the new count.
 */
package com.sollaren.customappbuilder.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.SavedFormDataItem;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.federal.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomDraftsAdaptersTest {

    /**
     * Fixed local times, built with DateTime's default zone. The first two share a day and form
     * the first day's group in the two-list test; the third falls three days later.
     */
    private static final long DAY1_MORNING = new DateTime(2026, 3, 2, 9, 15).getMillis();
    private static final long DAY1_EVENING = new DateTime(2026, 3, 2, 18, 40).getMillis();
    private static final long DAY2_NOON = new DateTime(2026, 3, 5, 12, 5).getMillis();

    /**
     * Robolectric's application context; the FrameLayout exists only as a parent to inflate rows
     * against.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(context);

    private static SavedFormDataItem draft(long formId, long timestamp) {
        SavedFormDataItem item = new SavedFormDataItem();
        item.setFormId(formId);
        item.setTimestamp(timestamp);
        return item;
    }

    /** Removes the reported row from the list it indexes, as the drafts screen does once confirmed. */
    private static class DeletingListener implements CustomDraftsListInterface {
        /**
         * Has to point at the same list the adapter under test shows before any delete icon is
         * clicked; until then it is null.
         */
        ArrayList<SavedFormDataItem> list;
        /**
         * Stays -1 until a delete is reported, so asserting 0 or 1 proves the click reached the
         * listener.
         */
        int deleted = -1;

        @Override
        public void deleteItem(int position) {
            deleted = position;
            list.remove(position);
        }
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneListShowsDraftsAndDeletesOne() {
        ArrayList<SavedFormDataItem> items = new ArrayList<>(Arrays.asList(draft(11, DAY1_MORNING), draft(12, DAY2_NOON)));
        DeletingListener listener = new DeletingListener();
        listener.list = items;
        CustomDraftsListAdapter adapter = new CustomDraftsListAdapter(context, items, listener);

        assertEquals(2, adapter.getCount());
        // Position 1 is the second draft. Its text must equal DAY2_NOON printed by the helper's
        // short date-time formatter for this context.
        View row = adapter.getView(1, null, parent);
        assertEquals(DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(context).print(DAY2_NOON),
                text(row, R.id.list_row_draft_text));

        // The click should call deleteItem(1). The listener removes index 1 from the list the
        // adapter was built with. The count of 1 and draft 11 at index 0 both rely on the adapter
        // reading that same list.
        row.findViewById(R.id.list_row_draft_icon).performClick();
        adapter.notifyDataSetChanged();
        assertEquals(1, listener.deleted);
        assertEquals(1, adapter.getCount());
        assertEquals(11, ((SavedFormDataItem) adapter.getItem(0)).getFormId());
    }

    @Test
    public void tabletListsShowDatesAndTimesAndDeleteOne() {
        ArrayList<String> dates = new ArrayList<>(Arrays.asList("day 1", "day 2"));
        ArrayList<ArrayList<SavedFormDataItem>> times = new ArrayList<>();
        times.add(new ArrayList<>(Arrays.asList(draft(21, DAY1_MORNING), draft(22, DAY1_EVENING))));
        times.add(new ArrayList<>(Arrays.asList(draft(23, DAY2_NOON))));
        DeletingListener listener = new DeletingListener();
        CustomDraftsListTimeAdapter timeAdapter = new CustomDraftsListTimeAdapter(context, listener, times);
        CustomDraftsListDateAdapter dateAdapter = new CustomDraftsListDateAdapter(context, 0, dates);

        assertEquals(2, dateAdapter.getCount());
        assertEquals("day 2", text(dateAdapter.getView(1, null, parent), R.id.list_row_text));
        // After selecting index 1, that row's background should be the selected color, and row 0's
        // background a transparent ColorDrawable.
        dateAdapter.setSelectedItem(null, 1);
        int selected = context.getResources().getColor(R.color.list_row_selected_color);
        assertEquals(selected, ((ColorDrawable) dateAdapter.getView(1, null, parent).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) dateAdapter.getView(0, null, parent).getBackground()).getColor());

        // Before setItems is called, the time adapter shows group 0 (drafts 21 and 22). So row 1
        // is the evening draft, printed with the short time formatter, and its form id is 22.
        assertEquals(2, timeAdapter.getCount());
        View row = timeAdapter.getView(1, null, parent);
        assertEquals(DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(context).print(DAY1_EVENING),
                text(row, R.id.list_row_draft_text));
        assertEquals(22, timeAdapter.getFormId(1));

        // setItems(1) switches to the second day's list, which holds only draft 23, so getIndex
        // becomes 1 and the count becomes 1.
        timeAdapter.setItems(1);
        assertEquals(1, timeAdapter.getIndex());
        assertEquals(1, timeAdapter.getCount());
        assertEquals(23, timeAdapter.getFormId(0));

        // The listener now edits the list the time adapter shows, so clicking row 0 removes draft
        // 23 and reports position 0.
        listener.list = times.get(1);
        timeAdapter.getView(0, null, parent).findViewById(R.id.list_row_draft_icon).performClick();
        assertEquals(0, listener.deleted);
        // The screen drops a date with its last draft.
        times.remove(1);
        dates.remove(1);
        // The time adapter still holds index 1, which is now past the end of times. The assertion
        // expects it to report zero rows rather than fail.
        timeAdapter.notifyDataSetChanged();
        dateAdapter.notifyDataSetChanged();
        assertEquals(0, timeAdapter.getCount());
        assertEquals(1, dateAdapter.getCount());
    }
}
