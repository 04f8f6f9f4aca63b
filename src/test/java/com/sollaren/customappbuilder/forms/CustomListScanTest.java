package com.sollaren.customappbuilder.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.activity.CustomListSearchActivity;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.customappbuilder.ui.view.CustomListDropDown;
import com.sollaren.customappbuilder.ui.view.FieldView;
import com.sollaren.federal.R;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Custom list search, drop-down search and scanning inside a new form of the form module. */
public class CustomListScanTest extends AppTest {

    @Test
    public void pickingACustomListRowFillsTheFieldAndItsLinkedFields() throws Exception {
        openNewForm();
        CustomListDropDown equipment = find(host.current().getWindow().getDecorView(), CustomListDropDown.class).get(0);
        equipment.performClick();
        assertTrue(host.settle(10000, () -> host.current() instanceof CustomListSearchActivity && rows().size() >= 3));
        assertEquals("Generator 10kW", rowText(0));
        ((EditText) host.current().findViewById(R.id.activityCustomListSearchField)).setText("gen");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(host.settle(10000, () -> rows().size() == 2));
        host.show("custom list filtered");
        assertEquals("Generator 5kW", rowText(1));
        rows().get(1).performClick();
        assertTrue(host.settle(5000, () -> host.current() instanceof FormActivity));
        host.show("form");
        assertEquals("Generator 5kW", equipment.getText().toString());
        assertEquals("GEN-01", fieldText("Equipment code"));
        assertEquals("Power", fieldText("Equipment category"));
    }

    private String fieldText(String caption) {
        for (FieldView field : find(host.current().getWindow().getDecorView(), FieldView.class)) {
            if (caption.equals(field.getFormField().getCaption())) {
                return find(field, EditText.class).get(0).getText().toString();
            }
        }
        throw new AssertionError("no field " + caption);
    }

    private String rowText(int row) {
        return ((TextView) rows().get(row).findViewById(R.id.listRowCustomListSearchText)).getText().toString();
    }

    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        RecyclerView list = host.current().findViewById(R.id.activityCustomListSearchList);
        if (list != null) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i).findViewById(R.id.listRowCustomListSearchText) != null) {
                    rows.add(list.getChildAt(i));
                }
            }
        }
        return rows;
    }

    private void openNewForm() throws Exception {
        signIn("worker1", "Pass1word");
        View tile = find(host.current().getWindow().getDecorView(), View.class).stream()
                .filter(v -> v.getTag() instanceof Module && "Site Inspection".equals(((Module) v.getTag()).getName()))
                .findFirst().get();
        tile.performClick();
        assertTrue(host.settle(10000, () -> host.current() instanceof FormOptionsActivity));
        host.current().findViewById(R.id.form_options_new_textview).performClick();
        assertTrue(host.settle(20000, () -> host.current() instanceof FormActivity
                && !find(host.current().getWindow().getDecorView(), CustomListDropDown.class).isEmpty()));
    }

    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
