/*
 * Robolectric tests for the recipient pickers over users and groups. Each adapter is built from a
 * full list plus a list of already checked entries. It filters rows by a case-insensitive
 * substring of the name, and its checked set survives filtering, including toggles of rows the
 * filter hides. The filter helper blocks until the asynchronous filter has published, so the
 * assertions that follow read the filtered rows.
 */
package com.sollaren.customappbuilder.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.Filterable;
import android.widget.FrameLayout;

import com.sollaren.customappbuilder.models.Group;
import com.sollaren.customappbuilder.models.ModuleType;
import com.sollaren.customappbuilder.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomRecipientAdaptersTest {

    private static User user(int id, String name) {
        User user = new User();
        user.setId(id);
        user.setName(name);
        return user;
    }

    /**
     * Builds a group whose module types are either just Messaging or empty; the last argument is
     * the indent level passed through.
     */
    private static Group group(long id, String name, boolean messaging, int indent) {
        ModuleType[] types = messaging ? new ModuleType[]{ModuleType.Messaging} : new ModuleType[0];
        return new Group(id, name, name, null, types, -1L, indent);
    }

    /** Filters run on a worker thread and publish on the main looper. */
    private static void filter(Filterable adapter, String text) throws InterruptedException {
        // A one-element array, so the lambda can set the flag from the filter callback.
        final boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        // Polls up to 500 times at 10 ms each, about five seconds. Each pass idles the main looper
        // so the published results and the callback can run. The assert fails if the filter never
        // finishes.
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }

    @Test
    public void usersFilterByNameAndToggleChecks() throws InterruptedException {
        List<User> users = Arrays.asList(user(1, "Alice"), user(2, "Bob"), user(3, "Malcolm"));
        CustomRecipientUsersAdapter adapter = new CustomRecipientUsersAdapter(RuntimeEnvironment.getApplication(),
                users, new ArrayList<>(Collections.singletonList(user(2, "Bob"))));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        assertEquals(3, adapter.getCount());
        assertTrue(((CheckedTextView) adapter.getView(1, null, parent)).isChecked());

        // "AL" matches Alice and Malcolm but not Bob, so matching ignores case and looks anywhere
        // in the name. The source order is kept.
        filter(adapter, "AL");
        assertEquals(2, adapter.getCount());
        assertEquals("Alice", ((User) adapter.getItem(0)).getName());
        assertEquals("Malcolm", ((User) adapter.getItem(1)).getName());

        adapter.toggleChecked((User) adapter.getItem(0));
        CheckedTextView row = (CheckedTextView) adapter.getView(0, null, parent);
        assertEquals("Alice", row.getText().toString());
        assertTrue(row.isChecked());

        // Toggling Bob while the filter hides him unchecks him, leaving only Alice checked.
        adapter.toggleChecked(users.get(1));
        assertEquals(Collections.singletonList(users.get(0)), adapter.getChecked());

        // An empty filter text restores all three users.
        filter(adapter, "");
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void groupsFilterByNameAndToggleChecks() throws InterruptedException {
        Group sales = group(1, "Sales", true, 0);
        Group north = group(2, "North", true, 1);
        Group admins = group(3, "Admins", false, 0);
        CustomRecipientGroupsAdapter adapter = new CustomRecipientGroupsAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(sales, north, admins), new ArrayList<Group>());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // "n" keeps North and Admins in source order and drops Sales. Admins has no Messaging
        // type, so this filter does not drop groups by module type.
        filter(adapter, "n");
        assertEquals(2, adapter.getCount());
        assertEquals(north, adapter.getItem(0));
        assertEquals(admins, adapter.getItem(1));

        adapter.toggleChecked(north);
        assertTrue(((CheckedTextView) adapter.getView(0, null, parent)).isChecked());
        assertFalse(((CheckedTextView) adapter.getView(1, null, parent)).isChecked());
        assertEquals(Collections.singletonList(north), adapter.getChecked());

        // A second toggle of the same group unchecks it, leaving the checked list empty.
        adapter.toggleChecked(north);
        assertTrue(adapter.getChecked().isEmpty());
    }
}
