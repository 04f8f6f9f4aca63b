/*
 * Checks that a form module whose description carries the driver punch marker opens the punch
 * landing screen, and that a submitted punch is listed there. The test data gets that module
 * through a rewritten copy of the base data file. The test punches once, is then asked to confirm
 * a second punch within 30 minutes and declines. It finally reopens the landing to find the punch
 * marked completed.
 */
package com.sollaren.customappbuilder.timekeeping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollaren.customappbuilder.host.AppTest;
import com.sollaren.customappbuilder.models.Module;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.FormOptionsActivity;
import com.sollaren.federal.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** A form module marked for driver punches lands on its punch list. */
public class DriverPunchTest extends AppTest {

    /** The data file with one more form module whose description marks it for driver punches. */
    @Override
    protected String dataFile() {
        // The base file is parsed, the module is appended to its Modules array, and the result is
        // written to a new temporary file whose path replaces the base one; any I/O or parse error
        // is rethrown unchecked.
        try {
            JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(super.dataFile())), StandardCharsets.UTF_8)).getAsJsonObject();
            // The added module has one page with one text box, and the punch marker in its
            // description.
            JsonObject punch = new JsonParser().parse("{\"CompanyModuleId\":1008,\"ModuleId\":8,\"Name\":\"Route Punch\",\"Description\":\"#*#*DRIVER PUNCH*#*#\","
                    + "\"Type\":\"Form\",\"Position\":8,\"Version\":\"1\",\"ModifiedDate\":\"2026-12-01T09:00:00.000Z\",\"LangPacks\":[\"en-US\"],\"DefaultLangPack\":\"en-US\","
                    + "\"Settings\":{\"Form\":{\"EngineVersion\":1,\"Pages\":[{\"Index\":1,\"Caption\":\"Punch\",\"Fields\":[{\"Index\":1,\"Caption\":\"Truck\",\"ControlType\":\"TextBox\"}]}]}}}").getAsJsonObject();
            data.getAsJsonArray("Modules").add(punch);
            Path file = Files.createTempFile("driver-punch", ".json");
            Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
            return file.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void openRoutePunch() {
        press(TimekeepingTest.find(host.current().getWindow().getDecorView(), v -> v.getTag() instanceof Module && "Route Punch".equals(((Module) v.getTag()).getName())));
        // The result of this wait is not asserted here; the checks after each call catch a screen
        // that never opened.
        host.settle(10000, () -> host.current() instanceof FormOptionsActivity && host.current().findViewById(R.id.driver_punch_new) != null);
    }

    @Test
    public void punchListsTheSubmission() throws Exception {
        signIn("worker1", "Pass1word");
        openRoutePunch();
        // With no punches yet, the landing shows the empty-history text.
        assertTrue(host.visibleTexts().contains("History item not found."));

        press(host.current().findViewById(R.id.driver_punch_new));
        host.settle(10000, () -> host.current() instanceof FormActivity);
        ((EditText) TimekeepingTest.find(host.current().getWindow().getDecorView(), v -> v instanceof EditText)).setText("T-12");
        press(host.current().findViewById(R.id.form_footer_button_send));
        host.settle(10000, () -> host.current() instanceof FormOptionsActivity);
        host.settle(1000);
        ListView list = host.current().findViewById(R.id.driver_punch_listview);
        // After sending, the form closes back to the landing, whose list holds the one punch along
        // with the time since it.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(host.visibleTexts().stream().anyMatch(t -> t.startsWith("Time since last punch: ")));

        press(host.current().findViewById(R.id.driver_punch_new));
        host.settle(1000);
        // A second punch within 30 minutes asks for confirmation; declining keeps the user on the
        // landing.
        assertTrue(host.visibleTexts().contains("Your last punch was less than 30 minutes ago. Punch again?"));
        press(ShadowDialog.getLatestDialog().findViewById(R.id.buttonNegative));
        host.settle(1000);
        assertTrue(host.current() instanceof FormOptionsActivity);

        // Back on the landing once the server has taken the punch: its status is the server's.
        host.settle(5000);
        // Closing the landing and opening it again from the menu reloads the list.
        press(host.current().findViewById(R.id.driver_punch_close));
        host.settle(3000);
        openRoutePunch();
        assertTrue(host.visibleTexts().contains("Completed"));
    }
}
